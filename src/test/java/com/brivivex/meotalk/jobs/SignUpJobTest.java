package com.brivivex.meotalk.jobs;

import android.app.Activity;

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

import static com.brivivex.meotalk.jobs.Jobs.await;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.text;
import static com.brivivex.meotalk.jobs.Jobs.type;
import static org.junit.Assert.assertTrue;

@RunWith(MeoTalkTestRunner.class)
public class SignUpJobTest {

    private final AppHost host = new AppHost();

    @Before
    public void newProcess() throws Exception {
        Jobs.newProcess();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void signUpReachesMainAndConnects() {
        host.launch();
        click(await(host, IntroActivity.class, 6000), R.id.intro_btn_signup);
        Activity signUp = await(host, SignUpActivity.class, 2000);
        type(signUp, R.id.edit_signup_username, "ann" + System.nanoTime());
        type(signUp, R.id.edit_signup_password, "pw1");
        type(signUp, R.id.edit_signup_confirm, "pw1");
        click(signUp, R.id.btn_signup);
        Activity main = await(host, MainActivity.class, 5000);
        assertTrue(host.runUntil(() -> text(main, R.id.txt_main_status).equals("CONNECTED"), 10000));
    }
}
