/*
 * Drives the app from a logged-in main screen through the Settings toggles for notifications and
 * vibration, then has peers send chat messages and checks what the system notification manager
 * holds after each message. The Settings activity stays open across the whole run, and each toggle
 * change is applied before the next message is sent, because each step's expectation depends on
 * the settings at the moment of arrival. The test ends by firing an older notification's tap
 * intent and checks which chat opens and which messages it lists.
 */
package com.brivivex.meotalk.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.widget.ListView;

import com.brivivex.meotalk.Activity.ChatMainActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Activity.SettingsActivity;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.junit.Test;

import static com.brivivex.meotalk.jobs.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundJobTest extends JobBase {

    /** Sets a row of Settings (Notification, Vibrate) on (0) or off (1). */
    private void set(SettingsActivity settings, int row, int choice) {
        Jobs.click(settings, row);
        Jobs.choose(choice);
        // Runs the host with no extra time so the chosen setting is in effect before the next
        // message arrives.
        host.run(0);
    }

    @Test
    public void messageWithNoChatInFrontNotifiesAndItsTapOpensTheChat() throws Exception {
        Peer me = new Peer(), buddy = new Peer(), other = new Peer();
        buddy.invite(me);
        other.invite(me);
        MainActivity main = Jobs.launchLoggedIn(host, me, MainActivity.class);
        // Both buddies must be known contacts and the status must read CONNECTED before any
        // message is sent, since every later step waits on the effects of incoming messages.
        assertTrue(host.runUntil(() -> UserManager.sharedManager().getContactWithUserId(buddy.id) != null
                && UserManager.sharedManager().getContactWithUserId(other.id) != null
                && text(main, R.id.txt_main_status).equals("CONNECTED"), 10000));
        SettingsActivity settings = Jobs.more(host, R.id.More_Layout_Settings, SettingsActivity.class);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        set(settings, R.id.Setting_Btn_Notification, 1);
        Peer.sendText(buddy, "chat/sendMessage?buddyid=" + me.id, "hello");
        // With notifications off, the message is still counted (mNewMsgCnt reaches 1), yet the
        // next line proves that nothing was posted.
        assertTrue(host.runUntil(() -> AppSession.sharedSession().mNewMsgCnt == 1, 5000));
        assertEquals(0, shadowOf(notifications).size());

        set(settings, R.id.Setting_Btn_Notification, 0);
        Peer.sendText(buddy, "chat/sendMessage?buddyid=" + me.id, "are you there?");
        // Each message notification here is posted under id 1234, so a later one replaces the
        // earlier one; its title is the sender's name and its text is the message body.
        assertTrue(host.runUntil(() -> shadowOf(notifications).getNotification(1234) != null, 5000));
        Notification shown = shadowOf(notifications).getNotification(1234);
        assertEquals(buddy.name + ": are you there?", shadowOf(shown).getContentTitle() + ": " + shadowOf(shown).getContentText());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, host.app.getSystemService(AudioManager.class).getRingerMode());

        // Vibrate on: the default sound and lights, and vibration; another sender's notification opens that sender's chat.
        set(settings, R.id.Setting_Btn_Vibrate, 0);
        Peer.sendText(other, "chat/sendMessage?buddyid=" + me.id, "me too");
        // Compares identity with the earlier notification object, so this waits for a new posting
        // under the same id rather than for any notification at all.
        assertTrue(host.runUntil(() -> shadowOf(notifications).getNotification(1234) != shown, 5000));
        Notification latest = shadowOf(notifications).getNotification(1234);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, latest.defaults);
        // The tap intent of the latest notification carries the sender as a serialized User extra,
        // here the other peer.
        assertEquals(other.id, ((User) shadowOf(latest.contentIntent).getSavedIntent().getSerializableExtra("User")).getUserId());

        // Fires the older, replaced notification's intent: it must still open buddy's chat,
        // listing both of buddy's messages in the order they were sent.
        shown.contentIntent.send();
        ChatMainActivity chat = Jobs.await(host, ChatMainActivity.class, 3000);
        assertEquals(buddy.name, text(chat, R.id.ChatMain_Txt_Title));
        ListView messages = chat.findViewById(R.id.ChatMain_ListView);
        assertTrue(host.runUntil(() -> Jobs.rows(messages, R.id.ChatMsg_Item_Txt).equals("[hello, are you there?]"), 3000));
    }
}
