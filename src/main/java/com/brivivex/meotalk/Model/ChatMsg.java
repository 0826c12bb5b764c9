/*
 * Holds one message's sender and recipient ids, text, media paths and id, location, contact fields
 * and flags. Some fields are public and also have accessors, while others are private behind
 * getters and setters; both routes reach the same field. Default values mark what is absent.
 */
package com.brivivex.meotalk.Model;

/**
 * One chat message, one-to-one or in a group. An id of -1 means "none": a one-to-one message keeps
 * toGroupId -1, and a null media path means the message has no such media.
 */
public class ChatMsg {

    /**
     * The four user and group ids start at -1, so an unset one reads as none. id, the booleans and
     * lat/lng start at zero or false.
     */
    public int fromUserId = -1;
    public int toGroupId = -1;
    /** Server media id; above 0 means the media can be downloaded. */
    public int mediaId;
    public long msgDate;
    public String message;
    public String mediaType;
    public String cName;
    public String cPhoneNum;
    public boolean isFrom;
    public boolean isPlaying;
    public boolean isDownloading;
    /**
     * Latitude and longitude stay at 0.0 until set.
     */
    public double lat;
    public double lng;

    private int id;
    private int toUserId = -1;
    private int fromGroupId = -1;
    private String imagePath;
    private String voicePath;
    private String videoPath;
    private boolean hasSeen;
    private boolean isSucceed;

    public ChatMsg() {
    }

    /**
     * Sets only direction and text, leaving every id at its default, so toUserId and toGroupId
     * stay -1 and the media paths stay null until set.
     */
    public ChatMsg(boolean isFrom, String message) {
        this.isFrom = isFrom;
        this.message = message;
    }

    /**
     * The accessors do no checks: any value, including -1 or null, is stored as given.
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public int getFromUserId() { return fromUserId; }
    public void setFromUserId(int fromUserId) { this.fromUserId = fromUserId; }

    public int getToUserId() { return toUserId; }
    public void setToUserId(int toUserId) { this.toUserId = toUserId; }

    public int getFromGroupId() { return fromGroupId; }
    public void setFromGroupId(int fromGroupId) { this.fromGroupId = fromGroupId; }

    public int getToGroupId() { return toGroupId; }
    public void setToGroupId(int toGroupId) { this.toGroupId = toGroupId; }

    public long getMsgDate() { return msgDate; }
    public void setMsgDate(long msgDate) { this.msgDate = msgDate; }

    public boolean isFrom() { return isFrom; }
    public void setFrom(boolean isFrom) { this.isFrom = isFrom; }

    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }

    public String getVoicePath() { return voicePath; }
    public void setVoicePath(String voicePath) { this.voicePath = voicePath; }

    public String getVideoPath() { return videoPath; }
    public void setVideoPath(String videoPath) { this.videoPath = videoPath; }

    public boolean isHasSeen() { return hasSeen; }
    public void setHasSeen(boolean hasSeen) { this.hasSeen = hasSeen; }

    public int getMediaId() { return mediaId; }
    public void setMediaId(int mediaId) { this.mediaId = mediaId; }

    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }

    public boolean isSucceed() { return isSucceed; }
    public void setSucceed(boolean isSucceed) { this.isSucceed = isSucceed; }

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }

    /**
     * getcName and getcPhoneNum follow the field names cName and cPhoneNum, which are also public.
     */
    public String getcName() { return cName; }
    public void setcName(String cName) { this.cName = cName; }

    public String getcPhoneNum() { return cPhoneNum; }
    public void setcPhoneNum(String cPhoneNum) { this.cPhoneNum = cPhoneNum; }
}
