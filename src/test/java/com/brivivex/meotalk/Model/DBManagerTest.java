/*
 * Exercises DBManager on the Robolectric application's storage. The first test stores contacts and
 * groups and reads them back. The second files messages per buddy and per group, then queries them
 * by conversation, by last message and from a date.
 */
package com.brivivex.meotalk.Model;

import com.brivivex.meotalk.MeoTalkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(MeoTalkTestRunner.class)
public class DBManagerTest {

    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication(), "User1");

    @Test
    public void storesContactsAndGroupsWithMembers() {
        User ann = new User(5, "ann", "ann@mail", "", "USA", true);
        // Adding a contact with the same id a second time leaves one row holding the later name:
        // the list has size 1 and reads "anne".
        db.addContact(ann);
        ann.setUserName("anne");
        db.addContact(ann);
        List<User> contacts = db.getAllMyContacts();
        assertEquals(1, contacts.size());
        assertEquals("anne", contacts.get(0).getUserName());
        assertEquals("ann@mail", db.getContact(5).getEmail());

        // as the app builds them from the server: no member list
        db.addGroup(new Group(3, "team", "our team", null, 5, "", ""));
        // A group made locally carries its member ids as strings, and they come back in the order
        // they were added.
        Group created = new Group();
        created.setGroupId(4);
        created.users = new ArrayList<String>();
        created.users.add("5");
        created.users.add("6");
        db.addGroup(created);

        Group team = db.getGroup(3);
        // A group stored with a null member list reads back with an empty list, not null, and has
        // isGroup set.
        assertTrue(team.isGroup);
        assertEquals("our team", team.getGroupDesc());
        assertTrue(team.getUsers().isEmpty());
        assertEquals(Arrays.asList("5", "6"), db.getGroup(4).getUsers());
        assertEquals(2, db.getAllMyGroups().size());
    }

    @Test
    public void keepsMessagesPerBuddyAndPerGroup() {
        // built as ChatMainActivity and MainService build them
        ChatMsg toAnn = new ChatMsg(false, "hi ann");
        toAnn.setToUserId(5);
        toAnn.setMsgDate(1000);
        db.addMessage(toAnn);
        // This is an incoming message: from is true, the sender is 5 and the receiver is 1.
        ChatMsg fromAnn = new ChatMsg();
        fromAnn.setFrom(true);
        fromAnn.setFromUserId(5);
        fromAnn.setToUserId(1);
        fromAnn.setMessage("hi");
        fromAnn.setMsgDate(2000);
        db.addMessage(fromAnn);
        ChatMsg toBob = new ChatMsg(false, "hi bob");
        toBob.setToUserId(6);
        toBob.setMsgDate(3000);
        db.addMessage(toBob);
        // A group message sent by user 5, with toUserId -1, must stay out of the conversation with
        // user 5.
        ChatMsg annInGroup = new ChatMsg();
        annInGroup.setFromUserId(5);
        annInGroup.setToGroupId(3);
        annInGroup.setToUserId(-1);
        annInGroup.setMessage("hi all");
        annInGroup.setMsgDate(4000);
        db.addMessage(annInGroup);

        // The conversation with 5 holds the messages in both directions, ordered by date: 1000
        // ("hi ann") and then 2000 ("hi"). It has size 2 rather than 3, because the group message
        // at 4000 is excluded.
        List<ChatMsg> withAnn = db.getAllMessagesWithUser(5);
        assertEquals(2, withAnn.size());
        assertEquals("hi ann", withAnn.get(0).getMessage());
        assertEquals("hi", withAnn.get(1).getMessage());
        // No image was set on these messages, so the image path reads as null.
        assertNull(withAnn.get(0).getImagePath());
        assertEquals(1, db.getAllMessagesWithUser(6).size());
        List<ChatMsg> inGroup = db.getAllMessagesWithGroup(3);
        assertEquals(1, inGroup.size());
        assertEquals("hi all", inGroup.get(0).getMessage());

        User ann = new User(5, "ann", "ann@mail", "", "USA", true);
        assertEquals("hi", db.getLastChatMessageForUser(ann).getMessage());
        // The date bound is a millisecond string. "2000" keeps the message dated exactly 2000 and
        // drops the one at 1000, so the bound is inclusive.
        List<ChatMsg> sinceHi = db.getChatMessagesFromDate(ann, "2000");
        assertEquals(1, sinceHi.size());
        assertEquals("hi", sinceHi.get(0).getMessage());
        assertEquals(1, db.getChatMessagesFromDate(new Group(3, "team", "our team", null, 5, "", ""), "0").size());
    }
}
