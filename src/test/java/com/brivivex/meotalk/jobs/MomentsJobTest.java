/*
 * Follows moments from the More tab's Moments screen. Moments and a comment made on the server
 * before launch are listed newest first, and the background is set from a gallery and from the
 * camera. Two moments are then posted, one with a photo, and the buddy's view is checked on the
 * server. Finally a moment's comments are read and extended. The Phone provider answers the
 * gallery query and the camera's scan. host.recreate rebuilds a screen while the camera is out, so
 * results must reach the new instance.
 */
package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;

import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Activity.MeoLiveActivity;
import com.brivivex.meotalk.Activity.MomentsActivity;
import com.brivivex.meotalk.Activity.NewMomentActivity;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static com.brivivex.meotalk.jobs.Jobs.await;
import static com.brivivex.meotalk.jobs.Jobs.choose;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.more;
import static com.brivivex.meotalk.jobs.Jobs.rows;
import static com.brivivex.meotalk.jobs.Jobs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MomentsJobTest extends JobBase {

    private Jobs.Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Jobs.Phone.install();
    }

    /**
     * Gives the content field as text; for createMoment that is the new moment's id, which mine
     * later passes as momentID.
     */
    private static String post(Peer p, String what, String key, String value) throws Exception {
        return Peer.get(Peer.CHAT + what, "token", p.token, key, value).get("content").toString();
    }

    /**
     * Types the text without confirming, so callers can add a photo first.
     */
    private NewMomentActivity newMoment(MeoLiveActivity live, String text) {
        click(live, R.id.MeoLive_Btn_NewMoment);
        NewMomentActivity add = await(host, NewMomentActivity.class, 2000);
        type(add, R.id.NewMoment_Edit_Message, text);
        return add;
    }

    @Test
    public void momentsNewestFirstNewMomentsAndComments() throws Exception {
        Peer me = new Peer(), buddy = new Peer();
        buddy.invite(me);
        String mine = post(me, "moment/createMoment", "message", "my old news");
        post(buddy, "moment/createMoment", "message", "buddy news");
        Peer.get(Peer.CHAT + "comment/createComment", "token", buddy.token, "momentID", mine, "message", "nice one");
        Jobs.launchLoggedIn(host, me, MainActivity.class);
        // Waits until UserManager holds the buddy as a contact before the moments screen is
        // opened.
        host.runUntil(() -> UserManager.sharedManager().getContactWithUserId(buddy.id) != null, 5000);

        MeoLiveActivity live = more(host, R.id.More_Layout_Moments, MeoLiveActivity.class);
        ListView list = live.findViewById(R.id.MeoLive_MomentsListView);
        assertTrue(host.runUntil(() -> list.getCount() == 2, 5000));
        // The buddy's moment, created last, is listed first.
        assertEquals("[" + buddy.name + ", " + me.name + "]", rows(list, R.id.Moment_ListItem_Txt_Username));
        assertEquals("[buddy news, my old news]", rows(list, R.id.Moment_ListItem_TxtMoment));

        // The background from a gallery whose provider has no file path, then from the camera while the screen is recreated
        Uri cloud = Uri.parse("content://media/external/images/media/7");
        // The query for the picked uri gives only an _id column and no file path, so the app must
        // read the image through the input stream registered below.
        phone.rows.put(cloud, new String[][]{{"_id"}, {"7"}});
        ByteArrayOutputStream picked = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picked);
        shadowOf(host.app.getContentResolver()).registerInputStream(cloud, new ByteArrayInputStream(picked.toByteArray()));
        click(live, R.id.MeoLive_ImgView_Bg);
        // Item 0 of the chooser is the gallery; its intent is the last one the app sent out.
        choose(0);
        host.run(100);
        shadowOf(live).receiveResult(host.external.get(host.external.size() - 1), Activity.RESULT_OK, new Intent().setData(cloud));
        // The 40-wide picked image is stored as a file at bgPhotoUrl.
        assertEquals(40, BitmapFactory.decodeFile(AppSession.sharedSession().mMe.bgPhotoUrl).getWidth());
        click(live, R.id.MeoLive_ImgView_Bg);
        choose(1);
        // The screen is rebuilt before the photo is delivered, so the new instance must accept the
        // result and still know the output file.
        live = (MeoLiveActivity) host.recreate();
        Jobs.shoot(host, live, 1000, 600);
        // A 1000-wide camera photo ends up as an 800-wide background.
        assertEquals(800, BitmapFactory.decodeFile(AppSession.sharedSession().mMe.bgPhotoUrl).getWidth());

        click(newMoment(live, "just text"), R.id.NewMoment_Btn_Confirm);
        await(host, MeoLiveActivity.class, 5000);
        NewMomentActivity add = newMoment(live, "with photo");
        click(add, R.id.NewMoment_Layout_NewImage);
        choose(1);
        add = (NewMomentActivity) host.recreate();
        Jobs.shoot(host, add, 1000, 600);
        // A second photo pick is cancelled; the moment must still go out with the first photo.
        click(add, R.id.NewMoment_Layout_NewImage);
        choose(1);
        host.run(100);
        shadowOf(add).receiveResult(host.external.get(host.external.size() - 1), Activity.RESULT_CANCELED, null);
        click(add, R.id.NewMoment_Btn_Confirm);
        await(host, MeoLiveActivity.class, 5000);

        // As the buddy sees it, the newest moment is the one with the photo, held 500 wide after
        // being taken 1000 wide.
        JSONArray seen = Peer.get(Peer.CHAT + "moment/getBuddiesMoment", "token", buddy.token).getJSONObject("content").getJSONArray("foundMoments");
        assertEquals("with photo", seen.getJSONObject(0).getString("message"));
        byte[] photo = Peer.bytes(seen.getJSONObject(0).getString("resourceID"));
        assertEquals(500, ImageIO.read(new ByteArrayInputStream(photo)).getWidth());

        click(live, R.id.MeoLive_Btn_Back);
        MeoLiveActivity again = more(host, R.id.More_Layout_Moments, MeoLiveActivity.class);
        ListView all = again.findViewById(R.id.MeoLive_MomentsListView);
        assertTrue(host.runUntil(() -> rows(all, R.id.Moment_ListItem_TxtMoment).equals("[with photo, just text, buddy news, my old news]"), 5000));

        // Position 3 of the newest-first list is my old moment, the one with the buddy's comment.
        all.performItemClick(null, 3, 3);
        MomentsActivity moment = await(host, MomentsActivity.class, 2000);
        ListView comments = moment.findViewById(R.id.Moment_CommentsListView);
        assertTrue(host.runUntil(() -> rows(comments, R.id.Comment_ListItem_TxtComment).equals("[nice one]"), 5000));
        type(moment, R.id.Moment_SendMsg_Edit, "thanks");
        click(moment, R.id.Moments_Btn_Send);
        assertTrue(host.runUntil(() -> rows(comments, R.id.Comment_ListItem_TxtComment).equals("[nice one, thanks]"), 5000));
        assertEquals(rows(comments, R.id.Comment_ListItem_Txt_Username), "[" + buddy.name + ", " + me.name + "]");
        // The new comment must also be on the server, not only in the list.
        assertTrue(post(buddy, "comment/getComment", "momentID", mine).contains("thanks"));

        moment.finish();
        // Opening the same moment again must reload both comments with their authors.
        all.performItemClick(null, 3, 3);
        ListView reopened = await(host, MomentsActivity.class, 2000).findViewById(R.id.Moment_CommentsListView);
        assertTrue(host.runUntil(() -> rows(reopened, R.id.Comment_ListItem_Txt_Username).equals("[" + buddy.name + ", " + me.name + "]"), 5000));
    }
}
