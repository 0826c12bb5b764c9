/*
 * Holds a chat group as a User subclass, so a group can sit in the same lists and Intents as a
 * user. Both constructors set isGroup, so that flag is how other code tells the two kinds apart.
 * cloneGroup runs cloneUser for the inherited fields first and then copies the group's own fields
 * over. A copied group shares its users list object with the source.
 */
package com.brivivex.meotalk.Model;

import java.util.List;

/**
 * A chat group. It is a User with isGroup set, so lists, events and Intents carry both kinds. The
 * description is the inherited User.description.
 */
public class Group extends User {

    private static final long serialVersionUID = 1L;

    public int groupId;
    public int ownerId;
    public String groupName;
    public String groupType;
    /** Member user ids as strings. */
    public List<String> users;

    private int level;
    private int number;
    private String note;
    private String foundTime;

    public Group() {
        // The no-argument path is used when a group is filled in field by field, so the flag must
        // still be set here.
        isGroup = true;
    }

    /** The arguments follow the Groups table's column order. */
    public Group(int groupId, String groupName, String groupDesc, List<String> users, int ownerId, String lastMsg, String lastTime) {
        isGroup = true;
        this.groupId = groupId;
        this.groupName = groupName;
        this.description = groupDesc;
        this.users = users;
        this.ownerId = ownerId;
        this.lastMsg = lastMsg;
        this.lastTime = lastTime;
    }

    /** Copies other into this group, with the User fields as cloneUser copies them. */
    public void cloneGroup(Group other) {
        // cloneUser keeps this group's lastMsg and lastTime when other's are null or empty, so a
        // copy from a group with no preview does not erase the current one.
        cloneUser(other);
        groupId = other.groupId;
        ownerId = other.ownerId;
        groupName = other.groupName;
        groupType = other.groupType;
        // The list is shared, not copied: adding a member id through either group shows up in
        // both.
        users = other.users;
        level = other.level;
        number = other.number;
        note = other.note;
        foundTime = other.foundTime;
    }

    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }

    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }

    /**
     * The description has no separate field, so getGroupDesc and the inherited getDescription
     * always return the same value.
     */
    public String getGroupDesc() { return description; }
    public void setGroupDesc(String groupDesc) { this.description = groupDesc; }

    public List<String> getUsers() { return users; }
    public void setUsers(List<String> users) { this.users = users; }

    public int getOwnerId() { return ownerId; }
    public void setOwnerId(int ownerId) { this.ownerId = ownerId; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }

    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }

    public String getGroupType() { return groupType; }
    public void setGroupType(String groupType) { this.groupType = groupType; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    public String getFoundTime() { return foundTime; }
    public void setFoundTime(String foundTime) { this.foundTime = foundTime; }
}
