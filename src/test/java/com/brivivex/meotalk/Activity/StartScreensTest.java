package com.brivivex.meotalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.MeoTalkTestRunner;
import com.brivivex.meotalk.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(MeoTalkTestRunner.class)
public class StartScreensTest {

    // Splash waits 3 s on a Timer and then sends its handler a message: the test sends it at once.
    private Class<?> splashTarget(String token, int userId) throws Exception {
        PFManager.initializePreferenceManager(RuntimeEnvironment.getApplication());
        PFManager.setString("API_TOKEN", token);
        PFManager.setInt("API_USERID", userId);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Field handler = SplashActivity.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(splash)).sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();

        return Class.forName(shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashOpensIntroWithoutTokenAndMainWithOne() throws Exception {
        assertEquals(IntroActivity.class, splashTarget("", -1));
        assertEquals(MainActivity.class, splashTarget("token", 5));
    }

    @Test
    public void introButtonsOpenLoginAndSignUp() {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        intro.findViewById(R.id.intro_btn_login).performClick();
        Intent login = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        intro.findViewById(R.id.intro_btn_signup).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
