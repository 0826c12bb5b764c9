/*
 * Keeps one lazily created shared list of contacts, treating the user id as identity. Adding a
 * user whose id is already listed copies its data into the existing object through cloneUser
 * instead of appending. Lookups scan linearly and stop at the first id match.
 */
package com.brivivex.meotalk.Model;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class UserManager
{
    private static UserManager manager = null;
    public List<User> mMyUsers;
    private Context context = null;

    public static UserManager sharedManager(){
        if(manager == null){
            manager = new UserManager();
            manager.mMyUsers = new LinkedList<User>();
        }
        return manager;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void loadContactsFromDB(){
        DBManager dbManager = DBManager.getInstance();
        // Replaces the list reference with a new copy, so code still holding the old mMyUsers list
        // keeps its stale contents.
        mMyUsers = new LinkedList(dbManager.getAllMyContacts());
    }

    public void addContact(User user){

        // For example, adding a second user with id 3 leaves one id-3 entry, updated in place.
        if(hasContact(user)) updateContact(user);
        else mMyUsers.add(user);
    }

    public void removeAllContacts(){
        mMyUsers.clear();
    }

    /**
     * Returns null when no contact has the user id.
     */
    public User getContactWithUserId(int userid){

        User user = null;
        for(User buddy:mMyUsers){
            if(buddy.getUserId() == userid){
                user = buddy;
                break;
            }
        }

        return user;
    }

    public void updateContact(User user){
        for(User buddy:mMyUsers){
            if(buddy.getUserId() == user.getUserId()){
                buddy.cloneUser(user);
                break;
            }
        }
    }

    public boolean hasContact(User user){
        boolean result = false;
        for(User buddy:mMyUsers){
            if(buddy.getUserId() == user.getUserId()){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Removes by equals rather than by the id comparison the other methods use.
     */
    public void removeContact(User user){
        mMyUsers.remove(user);
    }
}
