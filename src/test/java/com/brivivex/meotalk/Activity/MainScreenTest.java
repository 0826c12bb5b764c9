/*
 * Robolectric tests of the main screen with a session as it is after login: a token, user id 5, no
 * cached profile or database, and the real GPS singleton. Each test starts MainActivity through
 * setup and clicks views by id. After each click the main looper runs, so posted work such as
 * fragment changes finishes before the asserts. closeMain takes the activity through pause, stop
 * and destroy after every test.
 */
package com.brivivex.meotalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brivivex.meotalk.Fragments.ChatListFragment;
import com.brivivex.meotalk.Fragments.ContactMainFragment;
import com.brivivex.meotalk.Fragments.MeFragment;
import com.brivivex.meotalk.Fragments.MoreFragment;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.MeoTalkTestRunner;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.Utilities.GPSUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(MeoTalkTestRunner.class)
public class MainScreenTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    // Logged in as Splash leaves it.
    @Before
    public void openMain() {
        PFManager.initializePreferenceManager(RuntimeEnvironment.getApplication());
        AppSession session = AppSession.sharedSession();
        session.initContext(RuntimeEnvironment.getApplication());
        session.mToken = "token";
        session.mUserId = 5;
        // Cleared here so values left in the shared session by an earlier test do not carry over
        // into this one.
        session.mMe = null;
        session.mDBManager = null;
        session.mGpsUtil = GPSUtility.getInstance(RuntimeEnvironment.getApplication());
        // setup drives create, start and resume, so the Chats tab fragment is already attached
        // when each test begins.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
    }

    // Leaves the screen, so that its location timer stops with this test.
    @After
    public void closeMain() {
        mController.pause().stop().destroy();
    }

    private Class<?> shownFragment() {
        // Reads whichever fragment fills the container; if none is there, getClass throws and the
        // test fails.
        return mMain.getSupportFragmentManager().findFragmentById(R.id.Main_FragmentLayout).getClass();
    }

    private void click(int id) {
        mMain.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the screen the More entry starts, from the intent More sent.
    private void openFromMore(int entry, Class<? extends Activity> screen) {
        click(entry);
        // getNextStartedActivity removes the intent it returns, so each call sees only the
        // activity the latest click started.
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the target from that intent checks that it can be created from the extras More
        // supplied.
        Robolectric.buildActivity(screen, intent).setup();
    }

    @Test
    public void showsChatTabAndSwitchesTabs() {
        assertEquals(ChatListFragment.class, shownFragment());
        // The Chats label is white while its tab is current and turns font_color1 once another tab
        // is chosen.
        assertEquals(mMain.getResources().getColor(R.color.white),
                ((TextView) mMain.findViewById(R.id.Main_Tabbar_TxtView_Chat)).getCurrentTextColor());

        click(R.id.Main_Tabbar_ContactLayout);
        assertEquals(ContactMainFragment.class, shownFragment());
        click(R.id.Main_Tabbar_MeLayout);
        assertEquals(MeFragment.class, shownFragment());
        click(R.id.Main_Tabbar_MoreLayout);
        assertEquals(MoreFragment.class, shownFragment());
        assertEquals(mMain.getResources().getColor(R.color.font_color1),
                ((TextView) mMain.findViewById(R.id.Main_Tabbar_TxtView_Chat)).getCurrentTextColor());
    }

    @Test
    public void eachMoreEntryOpensItsScreen() {
        // The More tab must be shown first so its entries exist. Later clicks still go to mMain,
        // because each screen built in openFromMore is a separate activity instance.
        click(R.id.Main_Tabbar_MoreLayout);
        openFromMore(R.id.More_Layout_AddFriend, AddFriendActivity.class);
        openFromMore(R.id.More_Layout_Moments, MeoLiveActivity.class);
        openFromMore(R.id.More_Layout_Games, GamesActivity.class);
        openFromMore(R.id.More_Layout_GEPoints, GEPointsActivity.class);
        openFromMore(R.id.More_Layout_MEOPoints, ChatAppPointsActivity.class);
        openFromMore(R.id.More_Layout_Settings, SettingsActivity.class);
        openFromMore(R.id.More_Layout_About, AboutActivity.class);
        openFromMore(R.id.More_Layout_Radar, RadarActivity.class);
    }
}
