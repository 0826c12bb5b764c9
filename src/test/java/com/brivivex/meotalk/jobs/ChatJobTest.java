/*
 * Runs chat flows end to end against live peers: the logged-in user sends text, emoji, photos,
 * location, voice, contact cards and video, and each one is checked as it arrives as a push on
 * bob's socket. Messages bob sends back are then checked in the chat list, and so is what tapping
 * them opens. Every test starts from the same pair of peers and the one socket made in setUp, and
 * closes that socket afterwards. media reads the next private-message push and downloads its file.
 * received waits for the newest incoming row of a type and leaves that row's index in the shared
 * field at, which callers read right after.
 */
package com.brivivex.meotalk.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivivex.meotalk.Activity.ChatMainActivity;
import com.brivivex.meotalk.Activity.ContactDetailActivity;
import com.brivivex.meotalk.Activity.FullscreenImageActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Activity.MapActivity;
import com.brivivex.meotalk.Activity.VideoPlayerActivity;
import com.brivivex.meotalk.Adapter.ChatMsgListAdapter;
import com.brivivex.meotalk.Model.ChatMsg;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.Utilities.VoiceRecorder;
import com.brivivex.meotalk.View.VoiceAudioPlayer;
import com.brivivex.meotalk.server.Peer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static com.brivivex.meotalk.jobs.Jobs.await;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.row;
import static com.brivivex.meotalk.jobs.Jobs.text;
import static com.brivivex.meotalk.jobs.Jobs.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatJobTest extends JobBase {

    /**
     * me is the logged-in user and bob is the peer at the other end of every chat.
     */
    private Peer me, bob;
    /**
     * A live connection for bob; tests read the pushes the server sends him from it, in arrival
     * order.
     */
    private Peer.Socket bobSocket;

    @Before
    public void setUp() throws Exception {
        me = new Peer();
        bob = new Peer();
        // Makes bob a buddy of me, so bob is the first row of the buddy list that openChat picks
        // with index 0.
        me.invite(bob);
        // Opened before the app sends anything, so every push bob receives in a test can be read
        // from it.
        bobSocket = new Peer.Socket(bob);
    }

    @After
    public void closeSocket() {
        // Closed after every test, even a failed one, so a leftover connection cannot carry pushes
        // into the next test.
        bobSocket.close();
    }

    @Test
    public void textWithEmojiSentAndReceivedOnChatAndMain() throws Exception {
        MainActivity main = Jobs.launchLoggedIn(host, me, MainActivity.class);
        ChatMainActivity chat = Jobs.openChat(host, main, 0, bob.name);
        type(chat, R.id.ChatMain_SendMsg_Edit, "hi ");
        click(chat, R.id.ChatMain_Bottom_Btn_Emoticon);
        host.run(100);
        // The emoji panel's first child is a container whose own first child is the selectable
        // grid; the nested getChildAt calls depend on that layout.
        AdapterView<?> emoji = (AdapterView<?>) ((ViewGroup) ((ViewGroup) chat.findViewById(R.id.ChatMain_Bottom_Emoticon_Layout)).getChildAt(0)).getChildAt(0);
        // Choosing the grid's first item appends its emoji to the text already typed.
        emoji.performItemClick(null, 0, 0);
        String sent = text(chat, R.id.ChatMain_SendMsg_Edit);
        // The sent text must keep "hi" and now also hold the surrogate pair the test expects from
        // that first item.
        assertTrue(sent, sent.contains("hi") && sent.contains("\uD83D\uDE00"));
        click(chat, R.id.ChatMain_Bottom_Btn_Send);
        // The exact edit text, emoji included, must reach bob unchanged as the message of a
        // private push.
        assertEquals(sent, Jobs.push(host, bobSocket, "PUSH_NEW_PRIVATE_MESSAGE").getString("message"));

        Peer.sendText(bob, "chat/sendMessage?buddyid=" + me.id, "hello");
        // row waits for a list row whose text matches and gives its index, or a negative value if
        // none appears.
        assertTrue(row(host, (ListView) chat.findViewById(R.id.ChatMain_ListView), R.id.ChatMsg_Item_Txt, "hello") >= 0);

        click(chat, R.id.ChatMain_Btn_Back);
        click(await(host, ContactDetailActivity.class, 2000), R.id.ContactDetail_Btn_Back);
        await(host, MainActivity.class, 2000);
        Peer.sendText(bob, "chat/sendMessage?buddyid=" + me.id, "later");
        // Once back on the main screen, an incoming message must show the chat-tab badge layout.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.Main_Tabbar_ChatNotification_Layout).isShown(), 5000));
        click(main, R.id.Main_Tabbar_ChatLayout);
        host.run(100);
        ListView chats = (ListView) main.findViewById(R.id.ChatMain_ListView);
        // The row is found by its last message, so its name and badge can be checked next.
        int i = row(host, chats, R.id.Buddy_ListItem_LastMsgTxt, "later");
        assertTrue(i >= 0);
        View later = chats.getAdapter().getView(i, null, chats);
        assertEquals(bob.name, ((TextView) later.findViewById(R.id.Buddy_ListItem_NameTxt)).getText().toString());
        // One unread message from bob gives a badge of "1".
        assertEquals("1", ((TextView) later.findViewById(R.id.Buddy_ListItem_BadgeTxt)).getText().toString());
    }

    @Test
    public void photosFromGalleryAndCameraSentAndOneReceivedShownFullScreen() throws Exception {
        ChatMainActivity chat = Jobs.openChat(host, Jobs.launchLoggedIn(host, me, MainActivity.class), 0, bob.name);
        // Installs the fake device content data, whose rows, scanned path and inserted records the
        // test reads and fills.
        Jobs.Phone phone = Jobs.Phone.install();
        File picked = new File(host.app.getCacheDir(), "picked.jpg");
        jpeg(picked);
        click(chat, R.id.ChatMain_Bottom_Btn_AddOthers);
        click(chat, R.id.ChatMain_Bottom_Btn_Camera);
        host.run(100);
        // host.external records intents aimed outside the app; remove(0) takes this one so that
        // the gallery intent will be first later on.
        Intent camera = host.external.remove(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The fake camera writes its photo to phone.scanned, the path the app is expected to read
        // back.
        jpeg(new File(phone.scanned));
        chat = (ChatMainActivity) host.recreate(); // by the system, while the camera app is in front
        // The result is delivered to the new instance, so the send works only if the capture's
        // target survives the recreation.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // Confirms the dialog that comes before each photo is sent.
        Jobs.yes(host);
        click(chat, R.id.ChatMain_Bottom_Btn_Gallery);
        host.run(100);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Each table's first array lists the column names and the second holds one row of values,
        // here the picked file's path for the gallery uri.
        phone.rows.put(uri, new String[][]{{MediaStore.MediaColumns.DATA}, {picked.getPath()}});
        shadowOf(chat).receiveResult(host.external.remove(0), Activity.RESULT_OK, new Intent().setData(uri));
        Jobs.yes(host);
        ListView list = (ListView) chat.findViewById(R.id.ChatMain_ListView);
        // Two photos were sent, camera first and then gallery, so two pushes are read and list
        // rows 0 and 1 must both show an image.
        for (int i = 0; i < 2; i++) {
            byte[] got = media("photo");
            // A real JPEG starts with the bytes FF D8, so this proves that an encoded image
            // arrived, not just any file.
            assertTrue(got.length > 2 && got[0] == (byte) 0xFF && got[1] == (byte) 0xD8);
            assertEquals(View.VISIBLE, list.getAdapter().getView(i, null, list).findViewById(R.id.ChatMsg_Item_ImgView).getVisibility());
        }

        byte[] photo = Files.readAllBytes(picked.toPath());
        // Sends bob's own copy of the picked photo back, as a media message with no text.
        Peer.send(bob, "chat/sendMessage?buddyid=" + me.id, "photo", null, photo);
        received(chat, "photo").findViewById(R.id.ChatMsg_Item_ImgView).performClick();
        FullscreenImageActivity full = await(host, FullscreenImageActivity.class, 2000);
        // The full-screen viewer gets a file path extra, and its bytes must equal the photo bob
        // sent.
        assertArrayEquals(photo, Files.readAllBytes(new File(full.getIntent().getStringExtra("FilePath")).toPath()));
    }

    @Test
    public void voiceLocationContactAndVideoSentAndReceived() throws Exception {
        // Location permission is granted and a GPS fix is simulated before sending; the
        // short-press test below covers the case with no fix.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChatMainActivity chat = Jobs.openChat(host, Jobs.launchLoggedIn(host, me, MainActivity.class), 0, bob.name);
        Jobs.Phone phone = Jobs.Phone.install();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.25);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        host.run(100);
        click(chat, R.id.ChatMain_Bottom_Btn_AddOthers);
        click(chat, R.id.ChatMain_Bottom_Btn_SendLocation);
        // A location message is pushed as a JSON string in the message field; the longitude must
        // match the simulated fix.
        JSONObject place = new JSONObject(Jobs.push(host, bobSocket, "PUSH_NEW_PRIVATE_MESSAGE").getString("message"));
        assertEquals(127.25, place.getDouble("lng"), 0);

        click(chat, R.id.ChatMain_Bottom_Btn_Voice);
        View record = chat.findViewById(R.id.ChatMain_Bottom_Btn_Record);
        // Pressing the record button starts a recording, and mVRecorder holds the recorder, whose
        // output file is read by reflection.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Field recorder = ChatMainActivity.class.getDeclaredField("mVRecorder");
        recorder.setAccessible(true);
        byte[] voice = "recorded voice".getBytes();
        // Writes known bytes into the recorder's file, so the upload can be compared byte for
        // byte.
        Files.write(((VoiceRecorder) recorder.get(chat)).getRecordedVoice().toPath(), voice);
        // Holding for 600 ms keeps the press from counting as too short; an immediate release
        // gives the short-recording toast instead.
        host.run(600);
        // Releasing the button sends the file, and the pushed voice media must be exactly the
        // written bytes.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertArrayEquals(voice, media("voice"));

        click(chat, R.id.ChatMain_Bottom_Btn_SendContact);
        host.run(100);
        Uri ann = Uri.parse("content://com.android.contacts/contacts/5");
        phone.rows.put(ann, new String[][]{{"_id", "display_name", "has_phone_number"}, {"5", "Ann", "1"}});
        phone.rows.put(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[][]{{"data1"}, {"555 0100"}});
        // The picked contact is looked up by its uri (id 5, has a phone) and its number by the
        // phone data table, giving the card "Ann/555 0100".
        shadowOf(chat).receiveResult(host.external.remove(0), Activity.RESULT_OK, new Intent().setData(ann));
        JSONObject card = new JSONObject(Jobs.push(host, bobSocket, "PUSH_NEW_PRIVATE_MESSAGE").getString("message"));
        assertEquals("Ann/555 0100", card.getString("name") + "/" + card.getString("phone"));

        File clip = new File(host.app.getCacheDir(), "clip.mp4");
        byte[] video = "a video".getBytes();
        Files.write(clip.toPath(), video);
        click(chat, R.id.ChatMain_Bottom_Btn_SendVideo);
        // The send-video button first shows a choice dialog; item 0 leads to the picker intent
        // taken below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.run(100);
        Uri picked = Uri.parse("content://media/external/video/media/3");
        phone.rows.put(picked, new String[][]{{MediaStore.MediaColumns.DATA}, {clip.getPath()}});
        shadowOf(chat).receiveResult(host.external.remove(0), Activity.RESULT_OK, new Intent().setData(picked));
        Jobs.yes(host);
        assertArrayEquals(video, media("video"));

        String to = "chat/sendMessage?buddyid=" + me.id;
        // Bob sends all four kinds back; location and contact go as JSON text, voice and video as
        // file bytes.
        Peer.send(bob, to, "location", "{\"lat\":1.5,\"lng\":2.5}", null);
        Peer.send(bob, to, "voice", null, voice);
        Peer.send(bob, to, "contact", "{\"name\":\"Bea\",\"phone\":\"555 0199\"}", null);
        Peer.send(bob, to, "video", null, video);
        received(chat, "location").findViewById(R.id.ChatMsg_Item_MapLayout).performClick();
        // The map screen shows the latitude label followed by the received value 1.5.
        assertEquals(chat.getString(R.string.txt_latitude) + " 1.5", text(await(host, MapActivity.class, 2000), R.id.Map_Txt_Lat));
        click(host.current(), R.id.Map_Btn_Back);
        await(host, ChatMainActivity.class, 2000);

        ViewGroup heard = (ViewGroup) received(chat, "voice").findViewById(R.id.ChatMsg_Item_AudioPlayLayout);
        // at was left by received at the voice row's index, so this is that row's message and its
        // downloaded file.
        ChatMsg voiceMsg = ((ChatMsgListAdapter) ((ListView) chat.findViewById(R.id.ChatMain_ListView)).getAdapter()).getItem(at);
        assertArrayEquals(voice, Files.readAllBytes(new File(voiceMsg.getVoicePath()).toPath()));
        // The media player needs media info registered for this data source, here 1000 ms long,
        // before it can play the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceMsg.getVoicePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        heard.findViewById(R.id.ChatMsg_Item_BtnAudioPlay).performClick();
        // Tapping play appends a player view as the layout's last child.
        VoiceAudioPlayer playing = (VoiceAudioPlayer) heard.getChildAt(heard.getChildCount() - 1);
        assertTrue(playing.isPlaying());
        // paused and played again, it goes on where it paused
        Field audio = VoiceAudioPlayer.class.getDeclaredField("mAudioPlayer");
        audio.setAccessible(true);
        MediaPlayer first = (MediaPlayer) audio.get(playing);
        // Advancing the main looper by 100 ms moves playback forward, so the pause position is
        // above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View playPause = playing.findViewById(R.id.View_APlayer_BtnPlayPause);
        playPause.performClick();
        int paused = first.getCurrentPosition();
        playPause.performClick();
        // After resuming, the same player plays on from where it paused rather than restarting at
        // zero.
        assertTrue(paused > 0 && first.isPlaying() && first.getCurrentPosition() >= paused);
        // playing the sent voice then closes this player, which must not be used once released (as on a device)
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ListView msgList = (ListView) chat.findViewById(R.id.ChatMain_ListView);
        ChatMsgListAdapter msgs = (ChatMsgListAdapter) msgList.getAdapter();
        int sent = 0;
        while (msgs.getItem(sent).isFrom || !"voice".equals(msgs.getItem(sent).getMediaType())) sent++;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(msgs.getItem(sent).getVoicePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        msgs.getView(sent, null, msgList).findViewById(R.id.ChatMsg_Item_BtnAudioPlay).performClick();
        // Gives the switch time to run; with EMULATE set, any call on the released first player
        // would make this step fail.
        host.run(300);

        View contact = received(chat, "contact");
        assertEquals("Bea", ((TextView) contact.findViewById(R.id.ChatMsg_Item_ContactNameTxt)).getText().toString());
        contact.findViewById(R.id.ChatMsg_Item_ContactLayout).performClick();
        Jobs.yes(host);
        // Confirming the received card must insert a contact whose data holds Bea's name and
        // number.
        assertTrue(phone.inserted.toString(), phone.inserted.toString().contains("Bea") && phone.inserted.toString().contains("555 0199"));

        ListView list = (ListView) chat.findViewById(R.id.ChatMain_ListView);
        View videoRow = received(chat, "video");
        // Binds the same row again with videoRow as the recycled view, and the layout must then
        // still hold exactly one video view.
        ViewGroup clips = (ViewGroup) list.getAdapter().getView(at, videoRow, list).findViewById(R.id.ChatMsg_Item_VideoLayout);
        assertEquals(1, clips.getChildCount());
        clips.performClick();
        VideoView player = (VideoView) await(host, VideoPlayerActivity.class, 2000).findViewById(R.id.VideoPlayer_VideoView);
        assertArrayEquals(video, Files.readAllBytes(new File(shadowOf(player).getVideoPath()).toPath()));
        // The player opens on the downloaded file and is left in the START state.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
    }

    @Test
    public void menuProfileOpensTheBuddysAndTheGroupsDetail() throws Exception {
        me.createGroup("Hikers", bob);
        MainActivity main = Jobs.launchLoggedIn(host, me, MainActivity.class);
        // Bob is found in the buddy tab (0) and Hikers in the group tab (1).
        for (String name : new String[]{bob.name, "Hikers"}) {
            ChatMainActivity chat = Jobs.openChat(host, main, name.equals(bob.name) ? 0 : 1, name);
            click(chat, R.id.ChatMain_Btn_Popup);
            View menu = shadowOf(host.app).getLatestPopupWindow().getContentView();
            // Chooses the row of the popup's drop-down list that reads the view-profile string.
            Jobs.clickRow(host, (ListView) menu.findViewById(R.id.View_DropDown_List), R.id.DropDown_ListItem_Txt, chat.getString(R.string.view_profile));
            ContactDetailActivity detail = await(host, ContactDetailActivity.class, 3000);
            // Opening the profile finishes the chat, so returning from the detail does not land
            // back in it.
            assertTrue(chat.isFinishing());
            assertEquals(name, text(detail, R.id.ContactDetail_Txt_Title));
            // The group description row is hidden for a buddy and shown for a group.
            assertEquals(name.equals(bob.name) ? View.GONE : View.VISIBLE, detail.findViewById(R.id.ContactDetail_ItemLayout_GrpDescription).getVisibility());
            Jobs.backToMain(host);
        }
    }

    @Test
    public void shortPressOrNoFixSendsNothingAndOnlyTheOpponentsMessagesShow() throws Exception {
        Peer carol = new Peer();
        me.invite(carol);
        int club = carol.createGroup("Club", me);
        ChatMainActivity chat = Jobs.openChat(host, Jobs.launchLoggedIn(host, me, MainActivity.class), 0, bob.name);
        click(chat, R.id.ChatMain_Bottom_Btn_Voice);
        View record = chat.findViewById(R.id.ChatMain_Bottom_Btn_Record);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A release straight after the press counts as too short: a toast says so, and nothing is
        // sent.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(chat.getString(R.string.msg_shortrecorind), ShadowToast.getTextOfLatestToast());
        ProgressBar volume = chat.findViewById(R.id.ChatMain_ProgressBar_Volume);
        // A value set after the release must not be overwritten within 300 ms, which shows volume
        // polling stopped.
        volume.setProgress(50);
        host.run(300);
        assertEquals("volume still polled after the release", 50, volume.getProgress());
        click(chat, R.id.ChatMain_Bottom_Btn_SendLocation);
        // No location was simulated here, so sending a location gives the cannot-find-location
        // toast.
        assertEquals(chat.getString(R.string.err_cannot_find_location), ShadowToast.getTextOfLatestToast());
        Peer.sendText(carol, "chat/sendMessage?buddyid=" + me.id, "from carol");
        Peer.sendText(carol, "group/sendMessage?channelid=" + club, "in the club");
        Peer.sendText(bob, "chat/sendMessage?buddyid=" + me.id, "from bob");
        ListView list = (ListView) chat.findViewById(R.id.ChatMain_ListView);
        // Of carol's direct message, carol's group message and bob's message, only bob's appears
        // in bob's chat, as its only row.
        assertEquals(0, row(host, list, R.id.ChatMsg_Item_Txt, "from bob"));
        assertEquals(1, list.getAdapter().getCount());
        // The other two messages still raise the unread counts of carol's contact and of the Club
        // group, by one each.
        assertEquals(1, UserManager.sharedManager().getContactWithUserId(carol.id).newMsgCount);
        assertEquals(1, GroupManager.sharedManager().getGroupWithId(club).newMsgCount);
        type(chat, R.id.ChatMain_SendMsg_Edit, "only this");
        click(chat, R.id.ChatMain_Bottom_Btn_Send);
        // Pushes are read in order, so getting "only this" first proves the short recording and
        // the failed location sent nothing to bob.
        assertEquals("only this", Jobs.push(host, bobSocket, "PUSH_NEW_PRIVATE_MESSAGE").getString("message"));
    }

    /** The bytes of the next message pushed to bob, with the file of the given type. */
    private byte[] media(String type) throws Exception {
        // For media messages, the push's message field is the media id, which is then used to
        // download the file as bob.
        JSONObject push = Jobs.push(host, bobSocket, "PUSH_NEW_PRIVATE_MESSAGE");
        assertEquals(type, push.getString("type"));
        return Peer.bytes(Peer.CHAT + "media/download?token=" + bob.token + "&mediaid=" + push.getString("message"));
    }

    /**
     * Set by received's scan, which runs in a lambda that cannot assign a local, and read by
     * callers right after received returns.
     */
    private int at;

    /** The row of the latest received message of that type once it is ready (its file downloaded), as the list shows it. */
    private View received(ChatMainActivity chat, String type) {
        ListView list = (ListView) chat.findViewById(R.id.ChatMain_ListView);
        ChatMsgListAdapter msgs = (ChatMsgListAdapter) list.getAdapter();
        assertTrue(type, host.runUntil(() -> {
            // Scans from the newest row back and judges only the newest incoming message of the
            // type; if none exists, at ends at -1 and the wait goes on, up to 15 s.
            for (at = msgs.getCount() - 1; at >= 0; at--) {
                ChatMsg m = msgs.getItem(at);
                // Ready means the row can be built and the message either has no file (mediaId 0)
                // or its download succeeded.
                if (m.isFrom && type.equals(m.getMediaType())) return msgs.getView(at, null, list) != null && (m.mediaId == 0 || m.isSucceed());
            }
            return false;
        }, 15000));
        // Builds a fresh view of the row found, at the index still held in at.
        return msgs.getView(at, null, list);
    }

    private static void jpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a 40x30 bitmap as JPEG at quality 90, so the file starts with a real JPEG
            // header.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
