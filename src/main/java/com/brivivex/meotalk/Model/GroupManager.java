/*
 * Keeps one lazily created shared list of groups, treating the group id as identity. Adding a
 * group whose id is already listed copies its data into the existing object through cloneGroup
 * instead of appending. Lookups scan linearly and stop at the first id match.
 */
package com.brivivex.meotalk.Model;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class GroupManager {
    private static GroupManager manager = null;
    public List<Group> mMyGroups;
    private Context context = null;

    public static GroupManager sharedManager(){
        if(manager == null){
            manager = new GroupManager();
            manager.mMyGroups = new LinkedList<Group>();
        }
        return manager;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void loadGroupsFromDB() {
        DBManager dbManager = DBManager.getInstance();
        // Replaces the list reference with a new copy, so code still holding the old mMyGroups
        // list keeps its stale contents.
        mMyGroups = new LinkedList(dbManager.getAllMyGroups());
    }

    public void addGroup(Group group) {

        // For example, adding a second group with id 5 leaves one id-5 entry, updated in place.
        if (hasGroup(group)) updateGroup(group);
        else mMyGroups.add(group);
    }

    public void removeAllGroups() {
        mMyGroups.clear();
    }

    /**
     * Returns null when no group has the id.
     */
    public Group getGroupWithId(int groupId) {

        Group group = null;
        for (Group grp : mMyGroups) {
            if (grp.getGroupId() == groupId) {
                group = grp;
                break;
            }
        }

        return group;
    }

    public void updateGroup(Group group) {
        for (Group grp : mMyGroups) {
            if (grp.getGroupId() == group.getGroupId()) {
                grp.cloneGroup(group);
                break;
            }
        }
    }

    public boolean hasGroup(Group group) {
        boolean result = false;
        for (Group grp : mMyGroups) {
            if (grp.getGroupId() == group.getGroupId()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Removes by equals rather than by the id comparison the other methods use.
     */
    public void removeGroup(Group group) {
        mMyGroups.remove(group);
    }

}
