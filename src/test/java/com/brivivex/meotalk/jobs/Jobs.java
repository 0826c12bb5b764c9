package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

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
import com.brivivex.meotalk.Service.MainService;
import com.brivivex.meotalk.Service.WebSocketService;
import com.brivivex.meotalk.Utilities.GPSUtility;
import com.brivivex.meotalk.server.Peer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import chatserver.ChatServer;

import org.json.JSONObject;

import static org.junit.Assert.assertTrue;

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
}
