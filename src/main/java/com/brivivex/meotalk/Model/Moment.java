package com.brivivex.meotalk.Model;

import java.io.Serializable;

/** A post on the MeoLive wall; passed to MomentsActivity as Serializable. */
public class Moment implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public int likesCnt;
    /** Server date string; null for a moment created on this device. */
    public String time;
    public String photoUrl;
    public String type;
    public String message;
    public User owner;

    public void cloneMoment(Moment other) {
        id = other.id;
        likesCnt = other.likesCnt;
        time = other.time;
        photoUrl = other.photoUrl;
        type = other.type;
        message = other.message;
        owner = other.owner;
    }

    public int getId() { return id; }

    public User getOwner() { return owner; }

    public String getPhotoUrl() { return photoUrl; }
}
