package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivex.meotalk.Activity.ChatMainActivity;
import com.brivivex.meotalk.Activity.ContactDetailActivity;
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
import com.brivivex.meotalk.View.YesNoDialog;
import com.brivivex.meotalk.server.Peer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import chatserver.ChatServer;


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
        return await(host, main, 20000);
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

    /** Lets the app run until the check, which may ask the server, holds; tells whether it held. */
    public static boolean until(AppHost host, Callable<Boolean> check, long millis) {
        return host.runUntil(() -> {
            try {
                return check.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, millis);
    }

    /** The user's profile as the server gives it: getUserInfo's userInfo. */
    public static JSONObject userInfo(String token, int id) throws Exception {
        return Peer.get(Peer.CHAT + "user/getUserInfo", "token", token, "userID", "" + id)
                .getJSONObject("content").getJSONObject("userInfo");
    }

    /** The position of the list's row that shows the text in its TextView textId, waiting for it up to 5 s; -1 when none comes. */
    public static int row(AppHost host, ListView list, int textId, String text) {
        int[] found = {-1};
        host.runUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) found[0] = i;
            }
            return found[0] >= 0;
        }, 5000);
        return found[0];
    }

    /** Taps the list's row that shows the text in its TextView textId. */
    public static void clickRow(AppHost host, ListView list, int textId, String text) {
        int i = row(host, list, textId, text);
        assertTrue("no row " + text, i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** From the main screen: the Contacts tab in its friends (0) or groups (1) mode; gives its list. */
    public static ListView contacts(AppHost host, Activity main, int mode) {
        click(main, R.id.Main_Tabbar_ContactLayout);
        host.run(100);
        assertTrue(((ViewGroup) main.findViewById(R.id.FragContact_MultiStateBtn_Tabs)).getChildAt(mode).performClick());
        return (ListView) main.findViewById(R.id.ContactMain_ListView);
    }

    /** From the main screen: the Contacts tab, its friends (0) or groups (1) mode, the row, its detail screen. */
    public static ContactDetailActivity openDetail(AppHost host, Activity main, int mode, String name) {
        clickRow(host, contacts(host, main, mode), R.id.Contact_ListItem_NameTxt, name);
        return await(host, ContactDetailActivity.class, 3000);
    }

    /** From the main screen: the buddy's (mode 0) or group's (mode 1) detail screen, then its Message button. */
    public static ChatMainActivity openChat(AppHost host, Activity main, int mode, String name) {
        click(openDetail(host, main, mode, name), R.id.ContactDetail_Btn_Message);
        return await(host, ChatMainActivity.class, 3000);
    }

    /** Answers Yes on the app's latest yes/no dialog. */
    public static void yes(AppHost host) {
        assertTrue(((YesNoDialog) ShadowDialog.getLatestDialog()).btnYes.performClick());
        host.run(100);
    }

    /** Leaves every screen above the main screen, as the back key does. */
    public static void backToMain(AppHost host) {
        for (int i = 0; i < 9 && host.current() != null && !(host.current() instanceof MainActivity); i++) {
            host.current().finish();
            host.run(50);
        }
    }

    /** The content of the next push of that name to the peer's socket, letting the app run meanwhile; null after 15 s. */
    public static JSONObject push(AppHost host, Peer.Socket socket, String name) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        JSONObject push = null;
        while (push == null && System.currentTimeMillis() < end) {
            host.run(50);
            push = socket.next(name, 50);
        }
        return push;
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

    /** The phone's media store and contacts: a query gets the rows (column names first) put for its uri; inserts are kept. */
    public static class Phone extends ContentProvider {
        public final Map<Uri, String[][]> rows = new HashMap<>();
        public final List<ContentValues> inserted = new ArrayList<>();
        public String scanned;

        public static Phone install() {
            Phone phone = Robolectric.buildContentProvider(Phone.class).create("media;" + ContactsContract.AUTHORITY).get();
            ShadowContentResolver.registerProviderInternal("media", phone);
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, phone);
            return phone;
        }

        /**
         * The media scanner, asked about the file the camera is to fill: Android (target SDK below 30) has a file://
         * output scanned before the camera starts; this gives back the file's own uri.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[][] r = rows.get(uri);
            MatrixCursor c = new MatrixCursor(r[0]);
            for (int i = 1; i < r.length; i++) c.addRow((Object[]) r[i]);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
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
