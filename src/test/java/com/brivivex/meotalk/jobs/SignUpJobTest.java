/*
 * Signs up new accounts through the intro and sign-up screens. signUp launches the app, waits up
 * to 20 s for the intro, opens sign-up and fills in a name with matching passwords. Each caller
 * adds a nanoTime suffix, so every run creates a fresh account. The first test only needs the main
 * screen to connect. The second picks an avatar from the gallery, replaces it with a camera photo
 * across a recreation, and checks that the uploaded avatar is byte for byte the camera photo.
 */
package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.brivivex.meotalk.Activity.IntroActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Activity.SignUpActivity;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.brivivex.meotalk.jobs.Jobs.await;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.text;
import static com.brivivex.meotalk.jobs.Jobs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpJobTest extends JobBase {

    private Activity signUp(String name) {
        host.launch();
        click(await(host, IntroActivity.class, 20000), R.id.intro_btn_signup);
        Activity signUp = await(host, SignUpActivity.class, 2000);
        type(signUp, R.id.edit_signup_username, name);
        type(signUp, R.id.edit_signup_password, "pw1");
        type(signUp, R.id.edit_signup_confirm, "pw1");
        return signUp;
    }

    @Test
    public void signUpReachesMainAndConnects() {
        click(signUp("ann" + System.nanoTime()), R.id.btn_signup);
        Activity main = await(host, MainActivity.class, 5000);
        // Reaching the main screen is not enough; the status must also read CONNECTED.
        assertTrue(host.runUntil(() -> text(main, R.id.txt_main_status).equals("CONNECTED"), 10000));
    }

    // The avatar is picked from the gallery, then replaced by a photo from the camera, taken while the screen is recreated;
    // the photo is uploaded after login.
    @Test
    public void signUpUploadsTheAvatar() throws Exception {
        Activity signUp = signUp("bob" + System.nanoTime());
        File picked = new File(signUp.getCacheDir(), "picked.png");
        // A 20×20 PNG goes into the cache, and the emulated provider answers the gallery URI with
        // that path in its DATA column.
        Files.write(picked.toPath(), picture(20));
        Jobs.Phone.install().rows.put(Uri.parse("content://media/external/images/media/1"),
                new String[][]{{MediaStore.MediaColumns.DATA}, {picked.getPath()}});
        Intent gallery = avatarFrom(signUp, 0);
        // The started intent carries the pick intent in EXTRA_INTENT, whose action is ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, gallery.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(signUp).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ImageView avatar = signUp.findViewById(R.id.SignUp_CImgAvatar);
        // A width of 20 shows the picked file was decoded from the path the provider gave.
        assertEquals(20, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        Intent camera = avatarFrom(signUp, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app names the output file in EXTRA_OUTPUT, and the test writes the 30×30 PNG there
        // as a camera app would.
        File taken = new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        byte[] photo = picture(30);
        Files.write(taken.toPath(), photo);
        signUp = host.recreate(); // rotated while the camera app is in front
        // The result carries no data, so the recreated screen has to know the output file it chose
        // before recreation.
        shadowOf(signUp).receiveResult(camera, Activity.RESULT_OK, null);
        click(signUp, R.id.btn_signup);
        await(host, MainActivity.class, 5000);
        AppSession me = AppSession.sharedSession();
        // The user info is polled until avatarID is set and its bytes equal the camera photo, not
        // the picked picture.
        assertTrue(Jobs.until(host, () -> {
            String url = Jobs.userInfo(me.mToken, me.mUserId).getString("avatarID");
            return !url.isEmpty() && Arrays.equals(photo, Peer.bytes(url));
        }, 8000));
    }

    // Taps the avatar and picks the context menu's entry; gives what the app asked the host for.
    private Intent avatarFrom(Activity signUp, int entry) {
        // Exactly one new outside intent is expected from the tap and menu entry, and that intent
        // is returned.
        int asked = host.external.size();
        click(signUp, R.id.SignUp_CImgAvatar);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        host.run(100);
        assertEquals(asked + 1, host.external.size());
        return host.external.get(asked);
    }

    private static byte[] picture(int size) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new ARGB_8888 bitmap of size×size encoded as PNG; PNG ignores the quality argument.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
