/*
 * Runs the Me tab of the main screen. It checks the profile shown from server data, an edit that
 * is cancelled, and one that is confirmed with new text and two camera photos. It then checks what
 * another user sees, makes a photo change that is cancelled, and logs out. The Phone provider is
 * installed before the test so the media scanner call made for the camera's output file gets an
 * answer.
 */
package com.brivivex.meotalk.jobs;

import com.brivivex.meotalk.Activity.LoginActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.YesNoDialog;
import com.brivivex.meotalk.server.Peer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.text;
import static com.brivivex.meotalk.jobs.Jobs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MeJobTest extends JobBase {

    @Before
    public void setUp() throws Exception {
        Jobs.Phone.install();
    }

    /** Taps the photo, takes the camera in the chooser and gives back a w-wide photo. */
    private void photo(MainActivity main, int view, int w) throws Exception {
        // Item 1 of the chooser is the camera; shoot writes a photo half as high as wide into the
        // file the last external intent named and returns RESULT_OK.
        click(main, view);
        Jobs.choose(1);
        Jobs.shoot(host, main, w, w / 2);
    }

    /**
     * Asks as a second peer, so checks see what another user sees of me; exceptions are wrapped so
     * it can run inside runUntil's check.
     */
    private static JSONObject info(Peer asker, Peer of) {
        try {
            return Peer.get(Peer.CHAT + "user/getUserInfo", "token", asker.token, "userID", "" + of.id).getJSONObject("content").getJSONObject("userInfo");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Downloads the image from the server and decodes it with ImageIO to read its pixel width.
     */
    private static int width(String url) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(Peer.bytes(url))).getWidth();
    }

    @Test
    public void profileShownEditedWithPhotosThenLogout() throws Exception {
        Peer me = new Peer(), other = new Peer();
        Peer.get(Peer.CHAT + "user/updateMyInfo", "token", me.token, "company", "Acme");
        MainActivity main = Jobs.launchLoggedIn(host, me, MainActivity.class);
        click(main, R.id.Main_Tabbar_MeLayout);
        host.runUntil(() -> main.findViewById(R.id.Me_Edit_Company) != null, 2000);
        assertEquals(me.name + " Acme", text(main, R.id.Me_Txt_Name) + " " + text(main, R.id.Me_Edit_Company));

        click(main, R.id.FragMe_Btn_Edit);
        type(main, R.id.Me_Edit_Company, "Dropped");
        // Cancel must bring back the company shown before editing, not the typed one.
        click(main, R.id.FragMe_Btn_Cancel);
        assertEquals("Acme", text(main, R.id.Me_Edit_Company));
        click(main, R.id.FragMe_Btn_Edit);
        type(main, R.id.Me_Edit_Company, "Brivivex");
        type(main, R.id.Me_Edit_Mood, "happy");
        photo(main, R.id.Me_Img_Profile, 1000);
        photo(main, R.id.Me_Layout_BGPhoto, 1600);
        click(main, R.id.FragMe_Btn_Confirm);
        // Both uploads are done only once both ids are non-empty, so the poll waits for the two.
        assertTrue(host.runUntil(() -> !info(other, me).optString("bgPhotoID").isEmpty() && !info(other, me).optString("avatarID").isEmpty(), 5000));
        JSONObject seen = info(other, me);
        assertEquals("Brivivex happy", seen.getString("company") + " " + seen.getString("moodMessage"));
        // Photos taken 1000 and 1600 wide are held on the server 500 and 800 wide.
        assertEquals(500, width(seen.getString("avatarID")));
        assertEquals(800, width(seen.getString("bgPhotoID")));
        click(main, R.id.FragMe_Btn_Edit);
        // A 400-wide photo is taken in an edit that is then cancelled.
        photo(main, R.id.Me_Img_Profile, 400);
        click(main, R.id.FragMe_Btn_Cancel);
        click(main, R.id.FragMe_Btn_Edit);
        click(main, R.id.FragMe_Btn_Confirm);
        // A confirmed edit with no change must still give a new avatar id. Its width stays 500
        // rather than the 400 of the cancelled photo.
        assertTrue(host.runUntil(() -> !info(other, me).optString("avatarID").equals(seen.optString("avatarID")), 5000));
        assertEquals(500, width(info(other, me).getString("avatarID")));

        // Answering Yes on the logout dialog must land on the login screen.
        click(main, R.id.Me_Btn_Logout);
        ((YesNoDialog) ShadowDialog.getLatestDialog()).btnYes.performClick();
        Jobs.await(host, LoginActivity.class, 2000);
    }
}
