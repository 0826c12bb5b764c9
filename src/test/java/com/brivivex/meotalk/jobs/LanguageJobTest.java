/*
 * Drives the language choice end to end, first on the intro screen before login and then in
 * Settings after logging in. Each time it taps the language row, picks an entry of the list
 * dialog, answers Yes, and expects a new activity of the same kind with its labels in the chosen
 * language. The French picked on the intro screen is still in effect after launchLoggedIn starts
 * the app again.
 */
package com.brivivex.meotalk.jobs;

import android.app.Activity;

import com.brivivex.meotalk.Activity.IntroActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Activity.SettingsActivity;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.YesNoDialog;
import com.brivivex.meotalk.server.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.brivivex.meotalk.jobs.Jobs.await;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LanguageJobTest extends JobBase {

    /** Taps the language row, picks language i and confirms the restart. */
    private void switchTo(Activity screen, int row, int i) {
        // The yes/no dialog is looked up only after the item is picked, so it is the latest
        // dialog. Its click result is not asserted, and nothing runs afterwards, so callers wait
        // for the restart themselves.
        click(screen, row);
        Jobs.choose(i);
        ((YesNoDialog) ShadowDialog.getLatestDialog()).btnYes.performClick();
    }

    @Test
    public void languageChosenOnIntroAndInSettingsRestartsInIt() throws Exception {
        host.launch();
        IntroActivity intro = await(host, IntroActivity.class, 20000);
        assertEquals("English", text(intro, R.id.intro_btn_language));
        switchTo(intro, R.id.intro_btn_language, 2);
        // The old intro screen is also an IntroActivity, so the restart counts only once the front
        // activity is a different instance.
        assertTrue(host.runUntil(() -> host.current() instanceof IntroActivity && host.current() != intro, 20000));
        assertEquals("Français Se connecter", text(host.current(), R.id.intro_btn_language) + " " + text(host.current(), R.id.intro_btn_login));

        // A fresh peer logs in while French is still chosen, so the tab label below is expected in
        // French.
        MainActivity main = Jobs.launchLoggedIn(host, new Peer(), MainActivity.class);
        assertEquals("Discussions", text(main, R.id.Main_Tabbar_TxtView_Chat));
        SettingsActivity settings = Jobs.more(host, R.id.More_Layout_Settings, SettingsActivity.class);
        assertEquals("Français", text(settings, R.id.Setting_Txt_Locale));
        // The texts checked after the restart show that entry 1 of the list is expected to be
        // Chinese.
        switchTo(settings, R.id.Setting_Btn_ChangeLocale, 1);
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && host.current() != main, 20000));
        assertEquals("聊天", text(host.current(), R.id.Main_Tabbar_TxtView_Chat));
        assertEquals("中文", text(Jobs.more(host, R.id.More_Layout_Settings, SettingsActivity.class), R.id.Setting_Txt_Locale));
    }
}
