/*
 * Keeps one lazily created shared list of moments, treating the moment id as identity. Adding a
 * moment whose id is already listed copies its data into the existing object through cloneMoment
 * instead of appending. Lookups scan linearly and stop at the first id match.
 */
package com.brivivex.meotalk.Model;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class MomentManager {
    private static MomentManager manager = null;
    public List<Moment> mMyMoments;
    private Context context = null;

    public static MomentManager sharedManager(){
        if(manager == null){
            manager = new MomentManager();
            manager.mMyMoments = new LinkedList<Moment>();
        }
        return manager;
    }


    public void setContext(Context context) {
        this.context = context;
    }

    public void loadMomentsFromDB() {
        DBManager.getInstance();
    }

    public void addMoment(Moment moment) {

        // For example, adding a second moment with id 7 leaves one id-7 entry, updated in place.
        if (hasMoment(moment)) updateMoment(moment);
        else mMyMoments.add(moment);
    }

    public void removeAllMoments() {
        mMyMoments.clear();
    }

    /**
     * Returns null when no moment has the id.
     */
    public Moment getMomentWithId(int momentId) {

        Moment moment = null;
        for (Moment mnt : mMyMoments) {
            if (mnt.getId() == momentId) {
                moment = mnt;
                break;
            }
        }

        return moment;
    }

    public void updateMoment(Moment moment) {
        for (Moment mnt : mMyMoments) {
            if (mnt.getId() == moment.getId()) {
                mnt.cloneMoment(moment);
                break;
            }
        }
    }

    public boolean hasMoment(Moment moment) {
        boolean result = false;
        for (Moment mnt : mMyMoments) {
            if (mnt.getId() == moment.getId()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Removes by equals rather than by the id comparison the other methods use.
     */
    public void removeMoment(Moment moment) {
        mMyMoments.remove(moment);
    }

}
