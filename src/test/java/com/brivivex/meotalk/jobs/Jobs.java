package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.AppHost;
import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.AppSettings;
import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.MomentManager;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Notification.NotificationCenter;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.Service.MainService;
import com.brivivex.meotalk.Service.WebSocketService;
import com.brivivex.meotalk.Utilities.GPSUtility;
import com.brivivex.meotalk.server.Peer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import chatserver.ChatServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: a fresh app process against the running chat server, and the user's gestures. */
public final class Jobs {

    private Jobs() {
    }

    /**
     * Starts the chat server if needed and drops the singletons a former test left in this JVM, as a new process
     * of the app would start without them.
     */
    public static void newProcess() throws Exception {
        ChatServer.start();
        for (Class<?> c : new Class<?>[]{AppSession.class, AppSettings.class, GlobalFunctions.class, PFManager.class,
                GPSUtility.class, MainService.class, WebSocketService.class, DBManager.class, GroupManager.class,
                MomentManager.class, UserManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        NotificationCenter.removeAllNotifications();
    }

    /** Launches the app with the peer's login stored, as a former session left it, and waits for the main screen. */
    public static <T extends Activity> T launchLoggedIn(AppHost host, Peer peer, Class<T> main) {
        PFManager.initializePreferenceManager(host.app);
        PFManager.setString("API_TOKEN", peer.token);
        PFManager.setInt("API_USERID", peer.id);
        host.launch();
        return await(host, main, 8000);
    }

    /** Waits until an activity of that type is in front. */
    public static <T extends Activity> T await(AppHost host, Class<T> type, long millis) {
        assertTrue("no " + type.getSimpleName() + " in front; " + host.current(),
                host.runUntil(() -> type.isInstance(host.current()), millis));
        return type.cast(host.current());
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a row of the main screen's More tab and waits for its screen. */
    public static <T extends Activity> T more(AppHost host, int row, Class<T> screen) {
        Activity main = await(host, MainActivity.class, 5000);
        click(main, R.id.Main_Tabbar_MoreLayout);
        host.runUntil(() -> main.findViewById(row) != null, 2000);
        click(main, row);
        return await(host, screen, 5000);
    }

    /** Plays the camera for the capture the activity just asked for: a w x h photo in the file it named, then OK. */
    public static void shoot(AppHost host, Activity activity, int w, int h) throws Exception {
        host.run(100);
        Intent capture = host.external.get(host.external.size() - 1);
        try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Taps item i of the list dialog in front. */
    public static void choose(int i) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
    }

    /** The texts of view id in the list's rows, as its adapter draws them. */
    public static String rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts.toString();
    }

    /**
     * Leaves the screens one by one, as the back key does, then ends the process: host.close() alone would pause
     * again the screens below the front one, which are paused already.
     */
    public static void close(AppHost host) {
        for (Activity a; (a = host.current()) != null; host.run(0)) a.finish();
        host.close();
    }

    /**
     * Sets up the media provider's part for camera intents: Android (target SDK below 30) has a file:// output
     * scanned into the media store before the camera starts; this stand-in gives back the file's own Uri.
     */
    public static void mediaStore() {
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
    }

    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
