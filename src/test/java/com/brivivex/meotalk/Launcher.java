package com.brivivex.meotalk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.server.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import chatserver.ChatServer;

/**
 * Starts the app as Android would, with Robolectric as its host, against the chat server's stand-in, and lets it
 * run for launcher.seconds (20): prints each screen it reaches and writes its picture to target/screens. With
 * launcher.storedUser, a user's login is stored first, as a former session leaves it. Not part of the test run;
 * the README gives the command.
 */
@RunWith(MeoTalkTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private final File screens = new File("target/screens");
    private int shots;

    @Test
    public void run() throws Exception {
        ChatServer.start();
        screens.mkdirs();
        for (File old : screens.listFiles()) old.delete();
        AppHost host = new AppHost() {
            @Override
            protected void reached(Activity activity) {
                System.out.println("Screen reached: " + activity.getClass().getSimpleName());
            }

            @Override
            protected void leaving(Activity activity) {
                screenshot(activity);
            }
        };
        if (Boolean.getBoolean("launcher.storedUser")) {
            // The login a former session leaves: a user of the server, its token and id in the preferences.
            Peer user = new Peer();
            PFManager.initializePreferenceManager(host.app);
            PFManager.setString("API_TOKEN", user.token);
            PFManager.setInt("API_USERID", user.id);
        }
        host.launch();
        host.run(Long.getLong("launcher.seconds", 20) * 1000);
        screenshot(host.current());
        host.close();
    }

    private void screenshot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
