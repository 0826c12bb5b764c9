/*
 * Robolectric checks of single screens. Each screen is built with setup from the Intent a caller
 * would send and read back through its views, toasts or shadows. The map and video screens get
 * their input only from the extras Lat, Lng and FilePath. The settings test writes preferences
 * through PFManager and reloads AppSettings before the screen is created.
 */
package com.brivivex.meotalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivivex.meotalk.Global.AppSettings;
import com.brivivex.meotalk.Global.GlobalConstants;
import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.MeoTalkTestRunner;
import com.brivivex.meotalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(MeoTalkTestRunner.class)
public class ScreensTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loginRefusesEmptyNameOpensForgotPasswordAndGoesBack() {
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();

        // Every field is still empty, so the refusal shown is the one for the user name.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.msg_input_username), ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.txt_login_forgotpassword).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // isFinishing is true once finish has been called, even though the activity is not yet
        // destroyed.
        login.findViewById(R.id.Login_btn_back).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals(about.getString(R.string.app_name), text(about, R.id.About_Txt_AppName));
        // The version is compared as the literal text 1.0.
        assertEquals("1.0", text(about, R.id.About_Txt_Version));
    }

    @Test
    public void mapShowsTheGivenPlace() {
        Intent intent = new Intent().putExtra("Lat", 22.5).putExtra("Lng", 114.25);
        Activity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();

        // The expected text is the label, one space, then the number as Java prints the double, so
        // 22.5 and 114.25 need no rounding.
        assertEquals(map.getString(R.string.txt_latitude) + " 22.5", text(map, R.id.Map_Txt_Lat));
        assertEquals(map.getString(R.string.txt_longitude) + " 114.25", text(map, R.id.Map_Txt_Lng));
    }

    @Test
    public void videoPlayerPlaysTheGivenFile() {
        Intent intent = new Intent().putExtra("FilePath", "/sdcard/clip.mp4");
        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();

        VideoView video = (VideoView) player.findViewById(R.id.VideoPlayer_VideoView);
        assertEquals("/sdcard/clip.mp4", shadowOf(video).getVideoPath());
        // No tap is made, so the player has to start playback by itself once it is created.
        assertTrue(video.isPlaying());
    }

    @Test
    public void settingsShowStoredValues() {
        PFManager.initializePreferenceManager(RuntimeEnvironment.getApplication());
        PFManager.setBoolean("MediaAutoDownload", false);
        PFManager.setBoolean("Vibrate", true);
        // The third entry of kSOUND_ARRAY, which the screen is expected to show as Notification-3.
        PFManager.setInt("PrivateAlert", GlobalConstants.kSOUND_ARRAY[2]);
        AppSettings.sharedSettings().loadSettings();

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals(settings.getString(R.string.off), text(settings, R.id.Setting_Txt_MediaAutoDownload));
        assertEquals(settings.getString(R.string.on), text(settings, R.id.Setting_Txt_Vibrate));
        assertEquals("Notification-3", text(settings, R.id.Setting_Txt_NewMessageAlert));
        // This test writes no group alert preference, so the system text is expected.
        assertEquals(settings.getString(R.string.system), text(settings, R.id.Setting_Txt_GroupMessageAlert));
    }
}
