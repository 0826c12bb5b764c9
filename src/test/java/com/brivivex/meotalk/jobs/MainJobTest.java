/*
 * Checks the main screen against the chat server. The first test puts a buddy, a group and a GPS
 * fix on the server and the phone, then waits for the socket status, the Chat and Contacts lists,
 * the fix reaching the server, and a failed update download. The second searches users in
 * AddFriendActivity and invites two of them. It then checks the contact list, the push to the
 * invited user's socket and both users' buddy lists on the server. shows polls a list's adapter
 * until its names match, since the lists fill asynchronously.
 */
package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivivex.meotalk.Activity.AddFriendActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Model.Group;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.brivivex.meotalk.jobs.Jobs.await;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.text;
import static com.brivivex.meotalk.jobs.Jobs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainJobTest extends JobBase {

    // Checks the names a list shows, once the app filled it with them or after 10 s.
    private void shows(List<String> expected, Activity activity, int list) {
        // The names are rebuilt on every poll, so after a timeout the assertion reports what the
        // list last held rather than an empty list.
        List<String> names = new ArrayList<>();
        host.runUntil(() -> {
            names.clear();
            ListAdapter rows = ((ListView) activity.findViewById(list)).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                User row = (User) rows.getItem(i);
                // Groups come through the same adapter as users; isGroup tells them apart, and
                // only those rows are cast to Group to read groupName.
                names.add(row.isGroup ? ((Group) row).groupName : row.getUserName());
            }
            return names.equals(expected);
        }, 10000);
        assertEquals(expected, names);
    }

    // Picks a tab of a MultiStateToggleButton, as a tap on it does.
    private static void tab(Activity activity, int tabs, int index) {
        // The toggle's children are taken as its buttons in tab order; performClick returns false
        // when the child has no click listener, failing the test.
        assertTrue(((ViewGroup) activity.findViewById(tabs)).getChildAt(index).performClick());
    }

    @Test
    public void mainLoadsBuddiesAndGroupsConnectsAndSendsTheFix() throws Exception {
        Peer me = new Peer(), buddy = new Peer();
        // The invite and the group exist on the server before the app launches, so the app must
        // fetch both on its first load.
        Peer.get(Peer.CHAT + "chat/inviteBuddy", "token", me.token, "buddyid", "" + buddy.id);
        String group = "g" + me.name;
        Peer.get(Peer.CHAT + "group/createNew", "token", me.token, "name", group);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 22.25 and 114.5 are exact in binary and in decimal text, so the server's values can be
        // compared with == below.
        fix.setLatitude(22.25);
        fix.setLongitude(114.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity main = Jobs.launchLoggedIn(host, me, MainActivity.class);
        // The status text reading CONNECTED is taken as the socket being up.
        assertTrue(host.runUntil(() -> text(main, R.id.txt_main_status).equals("CONNECTED"), 10000));
        tab(main, R.id.FragChat_MultiStateBtn_Tabs, 1);
        shows(List.of(group), main, R.id.ChatMain_ListView);
        click(main, R.id.Main_Tabbar_ContactLayout);
        shows(List.of(buddy.name), main, R.id.ContactMain_ListView);
        tab(main, R.id.FragContact_MultiStateBtn_Tabs, 1);
        shows(List.of(group), main, R.id.ContactMain_ListView);
        // Polls my profile on the server until the planted fix appears as lat and lng.
        assertTrue(Jobs.until(host, () -> {
            JSONObject info = Jobs.userInfo(me.token, me.id);
            return info.optDouble("lat") == 22.25 && info.optDouble("lng") == 114.5;
        }, 5000));
        // An update's download fails: its completion comes with no file, and the screen stays.
        ReflectionHelpers.setField(main, "downloadReference", 7L);
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        host.run(100);
        // The same activity still in front shows that the failure neither finished it nor opened
        // another screen.
        assertSame(main, host.current());
    }

    @Test
    public void addFriendInvitesTheUsersFound() throws Exception {
        Peer me = new Peer(), friend = new Peer(), other = new Peer();
        // The socket is opened as friend before any invite, so the push sent on invitation can be
        // read from it.
        Peer.Socket friendsApp = new Peer.Socket(friend);
        MainActivity main = Jobs.launchLoggedIn(host, me, MainActivity.class);
        click(main, R.id.FragChat_Btn_Edit);
        Activity add = await(host, AddFriendActivity.class, 2000);
        type(add, R.id.AddFriend_Edit_Search, friend.name);
        shows(List.of(friend.name), add, R.id.AddFriend_ListView);
        // The broader search must list both other and friend for the row clicks below to find
        // them.
        type(add, R.id.AddFriend_Edit_Search, "user");
        click(add, R.id.AddFriend_Btn_Edit);
        // other first: its row shows only once the new search's results have replaced the former list.
        for (Peer found : List.of(other, friend)) {
            Jobs.clickRow(host, add.findViewById(R.id.AddFriend_ListView), R.id.AddContact_ListItem_NameTxt, found.name);
        }
        click(add, R.id.AddFriend_Btn_Confirm);
        await(host, MainActivity.class, 2000);
        click(main, R.id.Main_Tabbar_ContactLayout);
        shows(List.of(friend.name, other.name), main, R.id.ContactMain_ListView);
        // The invite must reach friend's socket as a PUSH_CONTACT_INVITED_ME push whose fromUser
        // is my id.
        assertEquals(me.id, friendsApp.next("PUSH_CONTACT_INVITED_ME").getInt("fromUser"));
        for (Peer found : List.of(friend, other)) {
            // Each invited peer's buddy list on the server must hold exactly me, polled for up to
            // 5 s.
            assertTrue(Jobs.until(host, () -> Peer.get(Peer.CHAT + "chat/buddies", "token", found.token)
                    .getJSONArray("content").toString().equals("[{\"user\":" + me.id + "}]"), 5000));
        }
        friendsApp.close();
    }
}
