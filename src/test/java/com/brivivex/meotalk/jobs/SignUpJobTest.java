package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivex.meotalk.Activity.IntroActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Activity.SignUpActivity;
import com.brivivex.meotalk.AppHost;
import com.brivivex.meotalk.MeoTalkTestRunner;
import com.brivivex.meotalk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import chatserver.ChatServer;

import static org.junit.Assert.assertTrue;

@RunWith(MeoTalkTestRunner.class)
public class SignUpJobTest {

    private final AppHost host = new AppHost();

    @Before
    public void server() {
        ChatServer.start();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void signUpReachesMainAndConnects() {
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof IntroActivity, 6000));
        host.current().findViewById(R.id.intro_btn_signup).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof SignUpActivity, 2000));
        Activity signUp = host.current();
        String name = "ann" + System.nanoTime();
        ((EditText) signUp.findViewById(R.id.edit_signup_username)).setText(name);
        ((EditText) signUp.findViewById(R.id.edit_signup_password)).setText("pw1");
        ((EditText) signUp.findViewById(R.id.edit_signup_confirm)).setText("pw1");
        signUp.findViewById(R.id.btn_signup).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity
                && "CONNECTED".equals(((TextView) host.current().findViewById(R.id.txt_main_status)).getText().toString()), 15000));
    }
}
