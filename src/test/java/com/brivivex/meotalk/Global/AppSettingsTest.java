/*
 * Checks that AppSettings survives a save and a load through the preferences, run under
 * Robolectric. The test sets every field, saves, overwrites each field in memory, loads, and then
 * expects the saved values back.
 */
package com.brivivex.meotalk.Global;

import com.brivivex.meotalk.MeoTalkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(MeoTalkTestRunner.class)
public class AppSettingsTest {

    @Test
    public void savedSettingsLoadBack() {
        // The preference manager is set up on the Robolectric application before any setting is
        // saved or loaded.
        PFManager.initializePreferenceManager(RuntimeEnvironment.getApplication());
        AppSettings settings = AppSettings.sharedSettings();
        settings.wallpaperPath = "/sdcard/wall.jpg";
        settings.mediaAutoDownload = false;
        settings.groupMsgAlert = 3;
        settings.locale = "FR";
        settings.vibrate = true;
        settings.saveSettings();

        // Each field gets a value that differs from the saved one, so an assertion can pass only
        // if loadSettings really read that field back.
        settings.wallpaperPath = "";
        settings.mediaAutoDownload = true;
        settings.groupMsgAlert = 0;
        settings.locale = "EN";
        settings.vibrate = false;
        settings.loadSettings();

        assertEquals("/sdcard/wall.jpg", settings.wallpaperPath);
        assertFalse(settings.mediaAutoDownload);
        assertEquals(3, settings.groupMsgAlert);
        assertEquals("FR", settings.locale);
        assertTrue(settings.vibrate);
    }
}
