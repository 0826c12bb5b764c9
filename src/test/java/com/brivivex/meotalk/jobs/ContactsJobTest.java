/*
 * Checks the contact and chat tabs of the main screen for a user with two buddies and the Hikers
 * group: switching each tab's buddy/group mode, search filtering, deleting in bulk, and the detail
 * screens of a user and of a group. list opens a tab and picks its mode and hands back the tab's
 * list, which shown then reads row by row. main is set by each test before list or shown is used.
 */
package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivex.meotalk.Activity.ChatMainActivity;
import com.brivivex.meotalk.Activity.ContactDetailActivity;
import com.brivivex.meotalk.Activity.GroupManageActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.brivivex.meotalk.jobs.Jobs.await;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.clickRow;
import static com.brivivex.meotalk.jobs.Jobs.row;
import static com.brivivex.meotalk.jobs.Jobs.text;
import static com.brivivex.meotalk.jobs.Jobs.type;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContactsJobTest extends JobBase {

    private Peer me, bob, carol;
    private MainActivity main;
    /**
     * Id of the group made in setUp, used to send group messages into it.
     */
    private int hikers;

    @Before
    public void setUp() throws Exception {
        me = new Peer();
        bob = new Peer();
        carol = new Peer();
        me.invite(bob);
        me.invite(carol);
        // Hikers has bob as a member; tests expect its description to read "about Hikers".
        hikers = me.createGroup("Hikers", bob);
    }

    @Test
    public void tabsModesSearchAndDeleteMode() throws Exception {
        me.createGroup("Chess");
        main = Jobs.launchLoggedIn(host, me, MainActivity.class);
        ListView contacts = list(R.id.Main_Tabbar_ContactLayout, R.id.FragContact_MultiStateBtn_Tabs, 0, R.id.ContactMain_ListView);
        assertTrue(row(host, contacts, R.id.Contact_ListItem_NameTxt, carol.name) >= 0);
        // Typing part of carol's name in a different case still shows only carol, so the search
        // matches parts of names regardless of case.
        type(main, R.id.FragContact_Edit_Search, carol.name.substring(4).toUpperCase());
        assertEquals(asList(carol.name), shown(contacts, R.id.Contact_ListItem_NameTxt));
        type(main, R.id.FragContact_Edit_Search, "");
        // Group mode reuses the same list view, so contacts now shows groups.
        list(R.id.Main_Tabbar_ContactLayout, R.id.FragContact_MultiStateBtn_Tabs, 1, R.id.ContactMain_ListView);
        type(main, R.id.FragContact_Edit_Search, "hik");
        assertEquals(asList("Hikers"), shown(contacts, R.id.Contact_ListItem_NameTxt));
        type(main, R.id.FragContact_Edit_Search, "");

        Peer.sendText(bob, "chat/sendMessage?buddyid=" + me.id, "yo");
        Peer.sendText(bob, "group/sendMessage?channelid=" + hikers, "trail");
        ListView chats = list(R.id.Main_Tabbar_ChatLayout, R.id.FragChat_MultiStateBtn_Tabs, 0, R.id.ChatMain_ListView);
        assertTrue(row(host, chats, R.id.Buddy_ListItem_LastMsgTxt, "yo") >= 0);
        assertEquals(asList(bob.name), shown(chats, R.id.Buddy_ListItem_NameTxt));
        // A search that matches nobody leaves the list empty.
        type(main, R.id.FragChat_Edit_Search, "zz");
        assertEquals(asList(), shown(chats, R.id.Buddy_ListItem_NameTxt));
        type(main, R.id.FragChat_Edit_Search, "");
        list(R.id.Main_Tabbar_ChatLayout, R.id.FragChat_MultiStateBtn_Tabs, 1, R.id.ChatMain_ListView);
        // In group mode, the row whose last message is "trail" is Hikers.
        assertEquals("Hikers", shown(chats, R.id.Buddy_ListItem_NameTxt).get(row(host, chats, R.id.Buddy_ListItem_LastMsgTxt, "trail")));

        // Mode 0 deletes both buddies, leaving the list empty; mode 1 deletes only Chess, so
        // Hikers remains.
        for (int mode = 0; mode < 2; mode++) {
            contacts = list(R.id.Main_Tabbar_ContactLayout, R.id.FragContact_MultiStateBtn_Tabs, mode, R.id.ContactMain_ListView);
            click(main, R.id.FragContact_Btn_Delete);
            for (String name : mode == 0 ? asList(bob.name, carol.name) : asList("Chess")) {
                clickRow(host, contacts, R.id.Contact_ListItem_NameTxt, name);
            }
            click(main, R.id.FragContact_Btn_Confirm);
            Jobs.yes(host);
            assertEquals(mode == 0 ? asList() : asList("Hikers"), shown(contacts, R.id.Contact_ListItem_NameTxt));
        }
    }

    @Test
    public void detailOfAUserFollowChatAndOfAGroupWithItsMembers() throws Exception {
        // Bob's profile is set on the server before launch, so the detail must fetch it; the
        // company appears only once that load has finished.
        Peer.get(Peer.CHAT + "user/updateMyInfo", "token", bob.token, "company", "Acme", "education", "MIT");
        Peer.get(Peer.CHAT + "user/setMoodMessage", "token", bob.token, "moodMessage", "sunny");
        main = Jobs.launchLoggedIn(host, me, MainActivity.class);
        ContactDetailActivity user = Jobs.openDetail(host, main, 0, bob.name);
        assertTrue(host.runUntil(() -> text(user, R.id.ContactDetail_Txt_Company).equals("Acme"), 5000));
        assertEquals(bob.name + " MIT sunny", text(user, R.id.ContactDetail_Txt_Title) + " " + text(user, R.id.ContactDetail_Txt_Education)
                + " " + text(user, R.id.ContactDetail_Txt_Mood));
        assertEquals(user.getString(R.string.txt_detail_follow), text(user, R.id.ContactDetail_Btn_GrpManage));
        click(user, R.id.ContactDetail_Btn_GrpManage);
        // Tapping follow on a user's detail gives the "Followed..." toast.
        assertTrue(host.runUntil(() -> "Followed...".equals(ShadowToast.getTextOfLatestToast()), 5000));
        click(user, R.id.ContactDetail_Btn_Message);
        assertEquals(bob.name, text(await(host, ChatMainActivity.class, 3000), R.id.ChatMain_Txt_Title));

        Jobs.backToMain(host);
        ContactDetailActivity group = Jobs.openDetail(host, main, 1, "Hikers");
        // The group detail shows the name as title and the description in its edit field.
        assertEquals("Hikers/about Hikers", text(group, R.id.ContactDetail_Txt_Title) + "/" + text(group, R.id.ContactDetail_Edit_GrpDescription));
        click(group, R.id.ContactDetail_Btn_GrpManage);
        Activity members = await(host, GroupManageActivity.class, 3000);
        assertEquals("Group Name : Hikers", text(members, R.id.InviteFriend_Txt_GroupName));
        assertTrue(row(host, (ListView) members.findViewById(R.id.InviteFriend_ListView), R.id.AddContact_ListItem_NameTxt, bob.name) >= 0);
    }

    /** Opens the tab and the mode of its toggle; gives the tab's list. */
    private ListView list(int tab, int toggle, int mode, int list) {
        click(main, tab);
        host.run(100);
        // performClick returns true only if the toggle child had a click listener, so a mode index
        // with no live button fails here.
        assertTrue(((ViewGroup) main.findViewById(toggle)).getChildAt(mode).performClick());
        host.run(100);
        return (ListView) main.findViewById(list);
    }

    private List<String> shown(ListView list, int textId) {
        // Lets pending filtering or loading finish before the rows are read.
        host.run(200);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh view of each row from the adapter, so the texts are those the adapter
            // holds, whether or not they are on screen.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
