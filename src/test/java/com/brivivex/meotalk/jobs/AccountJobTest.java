/*
 * Drives the account screens end to end through the host from JobBase, against users created on
 * the chat server as Peer objects. The tests cover the splash leading to intro or main, a refused
 * login then a successful one, forgotten password, and password change. The Jobs helpers wait for
 * an activity class within a time limit, click views by id and type text. Each Peer is logged in
 * with the password "pw".
 */
package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brivivex.meotalk.Activity.ChangePasswordActivity;
import com.brivivex.meotalk.Activity.ForgotPasswordActivity;
import com.brivivex.meotalk.Activity.IntroActivity;
import com.brivivex.meotalk.Activity.LoginActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Activity.SplashActivity;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.brivivex.meotalk.jobs.Jobs.await;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AccountJobTest extends JobBase {

    /**
     * Intro is given up to 20 seconds, because the splash holds for at least 3 seconds first, as
     * the first test asserts.
     */
    private Activity openLogin() {
        host.launch();
        click(await(host, IntroActivity.class, 20000), R.id.intro_btn_login);
        return await(host, LoginActivity.class, 2000);
    }

    private static void logIn(Activity login, String name, String password) {
        type(login, R.id.edit_login_username, name);
        type(login, R.id.edit_login_password, password);
        click(login, R.id.btn_login);
    }

    /**
     * Lets the app run while checking the latest toast text, for up to 5 seconds. It returns true
     * once that text matches.
     */
    private boolean toast(String text) {
        return host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void splashWaitsThenOpensIntroWithoutLoginAndMainWithOne() throws Exception {
        long start = System.currentTimeMillis();
        assertTrue(host.launch() instanceof SplashActivity);
        await(host, IntroActivity.class, 20000);
        // The splash must have held for at least 3000 ms before the intro screen appeared.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // The first run is ended and Jobs.newProcess is called. The second launch then starts
        // logged in as a new peer and must land on MainActivity.
        host.close();
        Jobs.newProcess();
        Jobs.launchLoggedIn(host, new Peer(), MainActivity.class);
    }

    @Test
    public void loginShowsTheServersRefusalThenReachesMain() throws Exception {
        Peer peer = new Peer();
        Activity login = openLogin();
        // The same login screen first shows the server's refusal of a wrong password, then accepts
        // "pw".
        logIn(login, peer.name, "wrong");
        assertTrue(toast("Wrong user name or password"));
        logIn(login, peer.name, "pw");
        await(host, MainActivity.class, 5000);
    }

    @Test
    public void forgotPasswordSetsTheNewOneForTheUserName() throws Exception {
        Peer peer = new Peer();
        click(openLogin(), R.id.txt_login_forgotpassword);
        Activity forgot = await(host, ForgotPasswordActivity.class, 2000);
        type(forgot, R.id.edit_forgot_username, peer.name);
        type(forgot, R.id.edit_forgot_password, "new");
        type(forgot, R.id.edit_forgot_confirm, "new");
        click(forgot, R.id.btn_setpassword);
        // After the new password is set, the app returns to the login screen, where that password
        // must work.
        logIn(await(host, LoginActivity.class, 5000), peer.name, "new");
        await(host, MainActivity.class, 5000);
    }

    // Opened from the Me screen's password field, in edit mode, by a tap.
    @Test
    public void changePasswordRefusesAWrongOldOneThenSetsTheNew() throws Exception {
        Peer peer = new Peer();
        MainActivity main = Jobs.launchLoggedIn(host, peer, MainActivity.class);
        click(main, R.id.Main_Tabbar_MeLayout);
        // The app runs 100 ms after the tab switch, before the edit button is pressed.
        host.run(100);
        click(main, R.id.FragMe_Btn_Edit);
        tap(main.findViewById(R.id.Me_Edit_Password));
        Activity change = await(host, ChangePasswordActivity.class, 2000);
        type(change, R.id.edit_change_oldpassword, "bad");
        type(change, R.id.edit_change_password, "new");
        type(change, R.id.edit_change_confirm, "new");
        click(change, R.id.btn_changepassword);
        // A wrong old password gives this toast and leaves ChangePasswordActivity in front.
        assertTrue(toast("Request has been failed"));
        assertSame(change, host.current());
        type(change, R.id.edit_change_oldpassword, "pw");
        click(change, R.id.btn_changepassword);
        await(host, MainActivity.class, 5000);
        // The new password is checked on the server directly, through its login call.
        assertEquals("RESULT_OK", Peer.get(Peer.SIGNUP + "login", "username", peer.name, "password", "new").getString("resultCode"));
    }

    /**
     * Sends a down and an up touch at (1, 1) with the same time. It then runs the host for 100 ms,
     * so the activity the tap starts is picked up.
     */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        host.run(100);
    }
}
