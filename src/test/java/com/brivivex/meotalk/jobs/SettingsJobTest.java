/*
 * Covers the settings screen from defaults to cleared chats. It checks the default texts, then
 * sets the chat wallpaper from a context menu and an emulated camera shot, and changes eight
 * settings through dialogs. The choices must still show in a fresh process. Clearing all chats
 * must empty the chats list and the buddy's chat history but keep the contact, and the chat must
 * show the 320-wide wallpaper. shown reads the SHOWN text views in order into one "|"-joined
 * string that the assertions compare.
 */
package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.brivivex.meotalk.Activity.ChatMainActivity;
import com.brivivex.meotalk.Activity.ContactDetailActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Activity.SettingsActivity;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.brivivex.meotalk.jobs.Jobs.choose;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsJobTest extends JobBase {

    /**
     * The order here fixes the order of values in the expected strings.
     */
    private static final int[] SHOWN = {R.id.Setting_Txt_ChatWallpaper, R.id.Setting_Txt_MediaAutoDownload,
            R.id.Setting_Txt_SaveIncomingMedia, R.id.Setting_Txt_NewMessageAlert, R.id.Setting_Txt_GroupMessageAlert,
            R.id.Setting_Txt_NetStatus, R.id.Setting_Txt_SystemStatus, R.id.Setting_Txt_Vibrate, R.id.Setting_Txt_Notification};

    @Before
    public void setUp() throws Exception {
        // Each sound is given a duration of 500 ms and no preparation delay, so picking a sound
        // can play it.
        Jobs.Phone.install();
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private static String shown(Activity settings) {
        StringBuilder all = new StringBuilder();
        // Each text is followed by "|", so nine values end with a trailing "|".
        for (int id : SHOWN) all.append(text(settings, id)).append('|');
        return all.toString();
    }

    /** Taps a row, then item i of its list, or for a sound list item i and OK. */
    private void pick(Activity settings, int row, int i) {
        click(settings, row);
        // The dialog is captured before choosing so it can be checked afterwards: a plain list
        // closes on the tap, while a sound list stays open until OK.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        choose(i);
        if (dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running posted work lets the row's text update before it is read.
        host.run(0);
    }

    @Test
    public void choicesStoredAndShownAnewChatsClearedWallpaperInChat() throws Exception {
        Peer me = new Peer(), buddy = new Peer();
        buddy.invite(me);
        MainActivity first = Jobs.launchLoggedIn(host, me, MainActivity.class);
        Peer.sendText(buddy, "chat/sendMessage?buddyid=" + me.id, "old");
        // The "old" message has to reach the chats list before chats are cleared.
        assertTrue(Jobs.row(host, first.findViewById(R.id.ChatMain_ListView), R.id.Buddy_ListItem_LastMsgTxt, "old") >= 0);
        SettingsActivity settings = Jobs.more(host, R.id.More_Layout_Settings, SettingsActivity.class);
        // The defaults, in SHOWN order.
        assertEquals("Not active|On|On|System|System|Wi-Fi connected|Online|Off|On|", shown(settings));

        ContextMenuBuilder menu = new ContextMenuBuilder(settings);
        settings.onCreateContextMenu(menu, settings.findViewById(R.id.Setting_Btn_ChatWallpaper), null);
        // The context menu is built by hand on the wallpaper button, and the item at index 1
        // starts the capture that Jobs.shoot later answers.
        settings.onContextItemSelected(menu.getItem(1));
        // The screen is recreated before the shot, so the result has to reach the new instance.
        settings = (SettingsActivity) host.recreate();
        Jobs.shoot(host, settings, 320, 200);
        pick(settings, R.id.Setting_Btn_MediaAutoDownload, 1);
        pick(settings, R.id.Setting_Btn_SaveIncomingMedia, 1);
        // Indexes 2 and 7 show as "Notification-3" and "Notification-8", one-based.
        pick(settings, R.id.Setting_Btn_NewMessageAlert, 2);
        pick(settings, R.id.Setting_Btn_GroupMessageAlert, 7);
        pick(settings, R.id.Setting_Btn_NetworkStatus, 1);
        pick(settings, R.id.Setting_Btn_SystemStatus, 2);
        pick(settings, R.id.Setting_Btn_Vibrate, 0);
        pick(settings, R.id.Setting_Btn_Notification, 1);
        String chosen = "Active|Off|Off|Notification-3|Notification-8|Wi-Fi disconnected|Busy|On|Off|";
        assertEquals(chosen, shown(settings));

        host.close();
        // A closed host and a new process mean the choices come from storage, not memory.
        Jobs.newProcess();
        Jobs.launchLoggedIn(host, me, MainActivity.class);
        assertEquals(chosen, shown(Jobs.more(host, R.id.More_Layout_Settings, SettingsActivity.class)));
        click(host.current(), R.id.Setting_Btn_ClearAllChats);
        click(host.current(), R.id.Settings_Btn_Back);
        MainActivity main = Jobs.await(host, MainActivity.class, 2000);
        click(main, R.id.Main_Tabbar_ChatLayout);
        host.run(100);
        // After clearing, the chats list is empty.
        assertEquals(0, ((ListView) main.findViewById(R.id.ChatMain_ListView)).getCount());
        click(main, R.id.Main_Tabbar_ContactLayout);
        // The contact survives clearing, so its chat can still be opened.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.ContactMain_ListView) != null
                && ((ListView) main.findViewById(R.id.ContactMain_ListView)).getCount() == 1, 5000));
        ((ListView) main.findViewById(R.id.ContactMain_ListView)).performItemClick(null, 0, 0);
        click(Jobs.await(host, ContactDetailActivity.class, 2000), R.id.ContactDetail_Btn_Message);
        ChatMainActivity chat = Jobs.await(host, ChatMainActivity.class, 2000);
        // 500 ms gives the chat time to load any history; none is expected.
        host.run(500);
        assertEquals(0, ((ListView) chat.findViewById(R.id.ChatMain_ListView)).getCount());
        ImageView wallpaper = chat.findViewById(R.id.ChatMain_ImgView_Wallaper);
        // The wallpaper's width of 320 matches the shot taken above.
        assertTrue(host.runUntil(() -> wallpaper.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) wallpaper.getDrawable()).getBitmap().getWidth() == 320, 3000));
    }
}
