/*
 * Checks that the sign-up, forgot-password and change-password screens refuse bad input with a
 * toast. One helper fills three EditTexts in order, taps the submit button and reads the newest
 * toast. Each test tries a missing field first and then a confirmation that differs from the
 * password.
 */
package com.brivivex.meotalk.Activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.brivivex.meotalk.MeoTalkTestRunner;
import com.brivivex.meotalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(MeoTalkTestRunner.class)
public class PasswordScreensTest {

    // Fills the three fields, presses the button and gives the toast shown.
    private static String refusal(Activity a, int button, int[] fields, String... values) {
        // values needs at least fields.length entries, or this throws
        // ArrayIndexOutOfBoundsException; any extra values are ignored.
        for (int i = 0; i < fields.length; i++)
            ((EditText) a.findViewById(fields[i])).setText(values[i]);
        a.findViewById(button).performClick();
        // This is the newest toast of the whole test, so in each test the second check expects a
        // message that differs from the first.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signUpRefusesEmptyNameAndUnmatchedConfirmation() {
        Activity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        int[] f = {R.id.edit_signup_username, R.id.edit_signup_password, R.id.edit_signup_confirm};

        assertEquals(a.getString(R.string.msg_input_username), refusal(a, R.id.btn_signup, f, "", "pw", "pw"));
        assertEquals(a.getString(R.string.msg_confirm_notmatch), refusal(a, R.id.btn_signup, f, "amy", "pw", "px"));
    }

    @Test
    public void forgotPasswordRefusesEmptyNameAndUnmatchedConfirmation() {
        Activity a = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        int[] f = {R.id.edit_forgot_username, R.id.edit_forgot_password, R.id.edit_forgot_confirm};

        // These two screens are checked against literal English text rather than string resources,
        // so rewording those messages fails these asserts.
        assertEquals("Please input your username", refusal(a, R.id.btn_setpassword, f, "", "pw", "pw"));
        assertEquals("Confirm doesn't match", refusal(a, R.id.btn_setpassword, f, "amy", "pw", "px"));
    }

    @Test
    public void changePasswordRefusesEmptyAndUnmatchedPassword() {
        Activity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        int[] f = {R.id.edit_change_oldpassword, R.id.edit_change_password, R.id.edit_change_confirm};

        // The old password is filled and the new one left empty, so the expected refusal is about
        // the new password.
        assertEquals("Please input password", refusal(a, R.id.btn_changepassword, f, "old", "", ""));
        assertEquals("Confirm doesn't match", refusal(a, R.id.btn_changepassword, f, "old", "pw", "px"));
    }
}
