package com.brivivex.meotalk.Model;

/** A comment on a moment. */
public class Comment {

    public int id;
    public int momentID;
    /** Server date string, or GlobalFunctions.getCurrentTimeToFlatString() for a local comment. */
    public String time;
    public String comment;
    /** May be null when the poster is not a known contact. */
    public User poster;
}
