/*
 * Checks the radar screen against the server. Three accounts are placed due north of a fixed
 * point, and the emulated location manager reports that point as its last GPS fix. The screen must
 * show the point and list nearby users nearest first with their distances. It must also filter
 * them by name without regard to case, and invite the users picked in the list. buddies reads a
 * user's buddy list from the server, so the invites can be seen from the invitees' side.
 */
package com.brivivex.meotalk.jobs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Activity.RadarActivity;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.junit.Test;

import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.rows;
import static com.brivivex.meotalk.jobs.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadarJobTest extends JobBase {

    /**
     * Returns the "content" of chat/buddies as JSON text; checked exceptions are wrapped so the
     * method can be called inside a runUntil lambda.
     */
    private static String buddies(Peer p) {
        try {
            return Peer.get(Peer.CHAT + "chat/buddies", "token", p.token).get("content").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void radarShowsPlaceAndNearestUsersAndInvitesTheSelected() throws Exception {
        Peer me = new Peer(), near = new Peer(), far = new Peer(), farthest = new Peer();
        // The accounts are 0.2, 0.1 and 0.01 degrees of latitude north of the fix at the same
        // longitude; a hundredth of a degree of latitude is about 1.11 km.
        Peer.get(Peer.CHAT + "user/setCoordinate", "token", farthest.token, "lat", "64.2", "lng", "-21");
        Peer.get(Peer.CHAT + "user/setCoordinate", "token", far.token, "lat", "64.1", "lng", "-21");
        Peer.get(Peer.CHAT + "user/setCoordinate", "token", near.token, "lat", "64.01", "lng", "-21");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(64);
        here.setLongitude(-21);
        // The fix carries the current time, so it is recent when the screen reads it.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Jobs.launchLoggedIn(host, me, MainActivity.class);

        RadarActivity radar = Jobs.more(host, R.id.More_Layout_Radar, RadarActivity.class);
        assertEquals("Latitude: 64.0 Longitude: -21.0", text(radar, R.id.Radar_Txt_Lat) + " " + text(radar, R.id.Radar_Txt_Long));
        ListView list = radar.findViewById(R.id.Radar_ListView);
        assertTrue(host.runUntil(() -> list.getCount() >= 2, 5000));
        // startsWith lets other accounts on the same server follow near and far in the list.
        assertTrue(rows(list, R.id.NearbyUser_ListItem_NameTxt).startsWith("[" + near.name + ", " + far.name));
        assertTrue(rows(list, R.id.NearbyUser_ListItem_DistanceTxt).startsWith("[1.11 km, 11.12 km"));

        // An upper-case search for far's name leaves only far, so matching ignores case.
        Jobs.type(radar, R.id.Radar_Edit_Search, far.name.toUpperCase());
        assertEquals("[" + far.name + "]", rows(list, R.id.NearbyUser_ListItem_NameTxt));
        // Clearing the search restores the full list before picking, so positions 0 and 1 are near
        // and far again.
        Jobs.type(radar, R.id.Radar_Edit_Search, "");
        click(radar, R.id.Radar_Btn_Add);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // Confirm sends the invites and returns to the main screen.
        click(radar, R.id.Radar_Btn_Confirm);
        Jobs.await(host, MainActivity.class, 2000);
        assertTrue(host.runUntil(() -> buddies(near).contains("\"user\":" + me.id) && buddies(far).contains("\"user\":" + me.id), 5000));
        // farthest was not picked, so its buddy list stays empty.
        assertEquals("[]", buddies(farthest));
    }
}
