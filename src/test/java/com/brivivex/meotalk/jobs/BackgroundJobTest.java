package com.brivivex.meotalk.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.brivivex.meotalk.Activity.ChatMainActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Activity.SettingsActivity;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.junit.Test;

import static com.brivivex.meotalk.jobs.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundJobTest extends JobBase {

    /** Sets the Notification row of Settings on (0) or off (1). */
    private void setNotification(SettingsActivity settings, int choice) {
        Jobs.click(settings, R.id.Setting_Btn_Notification);
        Jobs.choose(choice);
        host.run(0);
    }

    @Test
    public void messageWithNoChatInFrontNotifiesAndItsTapOpensTheChat() throws Exception {
        Peer me = new Peer(), buddy = new Peer();
        buddy.invite(me);
        MainActivity main = Jobs.launchLoggedIn(host, me, MainActivity.class);
        assertTrue(host.runUntil(() -> UserManager.sharedManager().getContactWithUserId(buddy.id) != null
                && text(main, R.id.txt_main_status).equals("CONNECTED"), 10000));
        SettingsActivity settings = Jobs.more(host, R.id.More_Layout_Settings, SettingsActivity.class);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        setNotification(settings, 1);
        Peer.sendText(buddy, "chat/sendMessage?buddyid=" + me.id, "hello");
        assertTrue(host.runUntil(() -> AppSession.sharedSession().mNewMsgCnt == 1, 5000));
        assertNull(shadowOf(notifications).getNotification(1234));

        setNotification(settings, 0);
        Peer.sendText(buddy, "chat/sendMessage?buddyid=" + me.id, "are you there?");
        assertTrue(host.runUntil(() -> shadowOf(notifications).getNotification(1234) != null, 5000));
        Notification shown = shadowOf(notifications).getNotification(1234);
        assertEquals(buddy.name + ": are you there?", shadowOf(shown).getContentTitle() + ": " + shadowOf(shown).getContentText());

        shown.contentIntent.send();
        ChatMainActivity chat = Jobs.await(host, ChatMainActivity.class, 3000);
        assertEquals(buddy.name, text(chat, R.id.ChatMain_Txt_Title));
        ListView messages = chat.findViewById(R.id.ChatMain_ListView);
        assertTrue(host.runUntil(() -> Jobs.rows(messages, R.id.ChatMsg_Item_Txt).equals("[hello, are you there?]"), 3000));
    }
}
