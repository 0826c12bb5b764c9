/*
 * Follows one group through its whole life in the app: creation with a buddy and two non-buddies,
 * chatting, member changes on the server and in the manage screen, leaving another group, and what
 * is left after a fresh start. Member peers' sockets are read for the pushes each step must cause,
 * in arrival order; fay has none, so her invitation is checked through me's buddy list instead.
 * The sockets are closed and the host shut down before the app is launched again in a new process.
 */
package com.brivivex.meotalk.jobs;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivivex.meotalk.Activity.ChatMainActivity;
import com.brivivex.meotalk.Activity.ContactDetailActivity;
import com.brivivex.meotalk.Activity.CreateGroupActivity;
import com.brivivex.meotalk.Activity.GroupManageActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.brivivex.meotalk.jobs.Jobs.await;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.clickRow;
import static com.brivivex.meotalk.jobs.Jobs.push;
import static com.brivivex.meotalk.jobs.Jobs.row;
import static com.brivivex.meotalk.jobs.Jobs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GroupJobTest extends JobBase {

    @Test
    public void groupCreatedChattedManagedAndLeft() throws Exception {
        // Club is bob's group and has me in it; only bob is me's buddy at the start.
        Peer me = new Peer(), bob = new Peer(), carol = new Peer(), dave = new Peer(), eve = new Peer(), fay = new Peer();
        me.invite(bob);
        bob.createGroup("Club", me);
        // Dave's socket is opened before he is invited, so the invitation push waits there when it
        // is read later.
        Peer.Socket bobs = new Peer.Socket(bob), carols = new Peer.Socket(carol), daves = new Peer.Socket(dave);
        MainActivity main = Jobs.launchLoggedIn(host, me, MainActivity.class);
        click(main, R.id.Main_Tabbar_ChatLayout);
        host.run(100);
        ((ViewGroup) main.findViewById(R.id.FragChat_MultiStateBtn_Tabs)).getChildAt(1).performClick();
        click(main, R.id.FragChat_Btn_Edit);
        CreateGroupActivity create = await(host, CreateGroupActivity.class, 3000);
        type(create, R.id.CreateGroup_Edit_GrpName, "Team");
        type(create, R.id.CreateGroup_Edit_GrpDesc, "work");
        ListView buddies = (ListView) create.findViewById(R.id.CreateGroup_ListView);
        String listed = Jobs.rows(buddies, R.id.AddContact_ListItem_NameTxt);
        type(create, R.id.CreateGroup_Search_Edit, bob.name);
        // Searching shows a dialog; waiting until it closes lets the search finish before the rows
        // are compared.
        host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
        // Searching for a name that is already a buddy leaves the listed rows unchanged.
        assertEquals(listed, Jobs.rows(buddies, R.id.AddContact_ListItem_NameTxt));
        clickRow(host, buddies, R.id.AddContact_ListItem_NameTxt, bob.name);
        // carol and fay are not buddies yet: each gets an invitation
        type(create, R.id.CreateGroup_Search_Edit, carol.name);
        clickRow(host, buddies, R.id.AddContact_ListItem_NameTxt, carol.name);
        type(create, R.id.CreateGroup_Search_Edit, fay.name);
        clickRow(host, buddies, R.id.AddContact_ListItem_NameTxt, fay.name);
        click(create, R.id.CreateGroup_Btn_Confirm);
        await(host, MainActivity.class, 5000);
        // The closing brace in the match means carol id 12 matches "user":12} but not "user":123}.
        assertTrue(Jobs.until(host, () -> {
            String mine = Peer.get(Peer.CHAT + "chat/buddies", "token", me.token).get("content").toString();
            return mine.contains("\"user\":" + carol.id + "}") && mine.contains("\"user\":" + fay.id + "}");
        }, 5000));
        // Both invited members get the new group's id in their invitation push; fay has no socket
        // and is checked only through the buddy list.
        String team = push(host, bobs, "PUSH_GROUP_CONTACT_INVITED_ME").getString("group");
        assertEquals(team, push(host, carols, "PUSH_GROUP_CONTACT_INVITED_ME").getString("group"));

        ChatMainActivity chat = Jobs.openChat(host, main, 1, "Team");
        type(chat, R.id.ChatMain_SendMsg_Edit, "hello team");
        click(chat, R.id.ChatMain_Bottom_Btn_Send);
        for (Peer.Socket member : new Peer.Socket[]{bobs, carols}) {
            JSONObject got = push(host, member, "PUSH_NEW_GROUP_MESSAGE");
            assertEquals(team + " hello team", got.getString("toChannel") + " " + got.getString("message"));
        }
        // Bob adds eve through the server, and her message must then reach me's open chat.
        Peer.get(Peer.CHAT + "group/addBuddyToGroup", "token", bob.token, "channelid", team, "buddyid", String.valueOf(eve.id));
        Peer.sendText(eve, "group/sendMessage?channelid=" + team, "hi from eve");
        assertTrue(row(host, (ListView) chat.findViewById(R.id.ChatMain_ListView), R.id.ChatMsg_Item_Txt, "hi from eve") >= 0);

        click(chat, R.id.ChatMain_Btn_Back);
        click(await(host, ContactDetailActivity.class, 3000), R.id.ContactDetail_Btn_GrpManage);
        GroupManageActivity manage = await(host, GroupManageActivity.class, 3000);
        ListView members = (ListView) manage.findViewById(R.id.InviteFriend_ListView);
        click(manage, R.id.InviteFriend_Btn_Add);
        type(manage, R.id.InviteFriend_Edit_Search, dave.name);
        // Enter runs the search, so dave's row appears and can be selected.
        manage.findViewById(R.id.InviteFriend_Edit_Search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        clickRow(host, members, R.id.AddContact_ListItem_NameTxt, dave.name);
        click(manage, R.id.InviteFriend_Btn_Confirm);
        assertEquals(team, push(host, daves, "PUSH_GROUP_CONTACT_INVITED_ME").getString("group"));
        click(manage, R.id.InviteFriend_Btn_Delete);
        clickRow(host, members, R.id.AddContact_ListItem_NameTxt, carol.name);
        click(manage, R.id.InviteFriend_Btn_Confirm);
        Jobs.yes(host);
        assertEquals(team, push(host, carols, "PUSH_GROUP_CONTACT_REMOVED_ME").getString("group"));

        Jobs.backToMain(host);
        // Club belongs to bob, so its manage button leads to a confirmation that me leaves the
        // group.
        click(Jobs.openDetail(host, main, 1, "Club"), R.id.ContactDetail_Btn_GrpManage);
        Jobs.yes(host);
        // Leaving Club sends bob a contact-changed push.
        assertTrue(push(host, bobs, "PUSH_GROUP_CONTACT_CHANGED") != null);
        await(host, MainActivity.class, 3000);
        assertEquals(-1, row(host, (ListView) main.findViewById(R.id.ContactMain_ListView), R.id.Contact_ListItem_NameTxt, "Club"));
        for (Peer.Socket s : new Peer.Socket[]{bobs, carols, daves}) s.close();

        // Shuts the host down so the next launch starts in a new process and must rebuild its
        // lists from the server.
        host.close();
        Jobs.newProcess();
        ListView groups = Jobs.contacts(host, Jobs.launchLoggedIn(host, me, MainActivity.class), 1);
        assertTrue(row(host, groups, R.id.Contact_ListItem_NameTxt, "Team") >= 0);
        assertEquals(-1, row(host, groups, R.id.Contact_ListItem_NameTxt, "Club"));
        // Carol stays a buddy after being removed from Team, since the invitation made her one.
        assertTrue(row(host, Jobs.contacts(host, host.current(), 0), R.id.Contact_ListItem_NameTxt, carol.name) >= 0);
    }
}
