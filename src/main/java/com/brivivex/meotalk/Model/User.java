/*
 * Carries one person's profile, location, chat preview, unread count and list-selection state, and
 * is the base class of Group. The public fields and the getters read the same storage, so code may
 * use either. cloneUser refreshes an existing instance in place from another one. It copies the
 * profile, location, counters and private fields, but not isGroup or isSelected. The chat preview
 * is kept when the source's is empty.
 */
package com.brivivex.meotalk.Model;

import java.io.Serializable;

/**
 * A contact, search hit or the signed-in user. Group extends it, and both travel in Intents as
 * Serializable.
 */
public class User implements Serializable {

    /**
     * Fixed at 1 so a serialized User or Group reads back as the same class version; changing it
     * makes previously serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    public int userId;
    public String userName;
    public String email;
    public String photoUrl;
    public String bgPhotoUrl;
    public String description;
    public String interests;
    public String birthday;
    public String company;
    public String education;
    public String mood;
    public String country;
    public String ethnicity;
    public String status;
    /** Chat preview: both stay null until a message exists, which keeps the user off the Chats tab. */
    public String lastMsg;
    public String lastTime;
    public double lat;
    public double lng;
    public double distanceInKm;
    /** Set only by Group. */
    public boolean isGroup;
    /**
     * cloneUser does not copy this flag, so a refresh from a fresh profile keeps the user's
     * current selection in a list.
     */
    public boolean isSelected;
    /**
     * cloneUser copies this unconditionally, so refreshing from a source whose count is 0 clears a
     * pending unread count.
     */
    public int newMsgCount;

    private String address;
    private boolean friend;
    private String jsonStr;
    private int bgPhotoId;
    private String phonenumber;
    private String occupation;

    /**
     * Group's constructors call this one implicitly, so every field starts at its default (null
     * strings, 0 coordinates, false flags) before Group sets its own.
     */
    public User() {
    }

    /**
     * Used for search hits, as (id, name, "", "", "USA", false): the three strings are taken as
     * email, address and country, so a search hit gets no chat preview.
     */
    public User(int userId, String userName, String email, String address, String country, boolean isFriend) {
        this.userId = userId;
        this.userName = userName;
        this.email = email;
        // address and friend are private and reachable only through getAddress and isFriend, which
        // cloneUser copies along with the public fields.
        this.address = address;
        this.country = country;
        this.friend = isFriend;
    }

    /**
     * Copies other's profile into this user. The chat preview (lastMsg, lastTime) is copied only
     * when other has one, so a profile freshly parsed from the server does not blank it.
     */
    public void cloneUser(User other) {
        userId = other.userId;
        userName = other.userName;
        email = other.email;
        photoUrl = other.photoUrl;
        bgPhotoUrl = other.bgPhotoUrl;
        description = other.description;
        interests = other.interests;
        birthday = other.birthday;
        company = other.company;
        education = other.education;
        mood = other.mood;
        country = other.country;
        ethnicity = other.ethnicity;
        status = other.status;
        // Each check runs on its own. Example: other.lastMsg "" leaves this.lastMsg as it was.
        // other.lastMsg "hi" replaces it. So lastMsg and lastTime can end up coming from different
        // sources.
        if (other.lastMsg != null && !other.lastMsg.equals("")) lastMsg = other.lastMsg;
        if (other.lastTime != null && !other.lastTime.equals("")) lastTime = other.lastTime;
        lat = other.lat;
        lng = other.lng;
        distanceInKm = other.distanceInKm;
        // Unlike the preview above, this is copied even when it is 0.
        newMsgCount = other.newMsgCount;
        address = other.address;
        friend = other.friend;
        jsonStr = other.jsonStr;
        bgPhotoId = other.bgPhotoId;
        phonenumber = other.phonenumber;
        occupation = other.occupation;
    }

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getLastMsg() { return lastMsg; }
    public void setLastMsg(String lastMsg) { this.lastMsg = lastMsg; }

    public String getLastTime() { return lastTime; }
    public void setLastTime(String lastTime) { this.lastTime = lastTime; }

    public boolean isFriend() { return friend; }
    public void setFriend(boolean friend) { this.friend = friend; }

    public String getJsonStr() { return jsonStr; }
    public void setJsonStr(String jsonStr) { this.jsonStr = jsonStr; }

    public String getPhotoUrl() { return photoUrl; }
    public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }

    public String getBgPhotoUrl() { return bgPhotoUrl; }
    public void setBgPhotoUrl(String bgPhotoUrl) { this.bgPhotoUrl = bgPhotoUrl; }

    public int getBgPhotoId() { return bgPhotoId; }
    public void setBgPhotoId(int bgPhotoId) { this.bgPhotoId = bgPhotoId; }

    public String getPhonenumber() { return phonenumber; }
    public void setPhonenumber(String phonenumber) { this.phonenumber = phonenumber; }

    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }

    public String getInterests() { return interests; }
    public void setInterests(String interests) { this.interests = interests; }

    public String getEthnicity() { return ethnicity; }
    public void setEthnicity(String ethnicity) { this.ethnicity = ethnicity; }

    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }

    public String getOccupation() { return occupation; }
    public void setOccupation(String occupation) { this.occupation = occupation; }

    public String getEducation() { return education; }
    public void setEducation(String education) { this.education = education; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getMood() { return mood; }
    public void setMood(String mood) { this.mood = mood; }

    /**
     * There is no setter; status is written only through the public field.
     */
    public String getStatus() { return status; }
}
