/*
 * Drives the app's broadcast receivers in Robolectric through boot completed, power connected and
 * Wi-Fi supplicant changes. Before each test a listener counts websocket-connected notifications
 * in connections, and the tests read that count to tell whether and how often the app connected.
 * At boot with no stored login, no service starts. With a login and contact stored before a new
 * process, boot starts the service. The service connects once and notifies on an incoming message,
 * and tapping that notification opens the chat. The second test checks the charger toast and that
 * only a regained Wi-Fi connection reconnects.
 */
package com.brivivex.meotalk.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.brivivex.meotalk.Activity.ChatMainActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.Model.DBManager;
import com.brivivex.meotalk.Model.User;
import com.brivivex.meotalk.Notification.NotificationCenter;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.Service.MainService;
import com.brivivex.meotalk.server.Peer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversJobTest extends JobBase {

    /**
     * Atomic, so increments from the notification callback and reads in the test's wait conditions
     * do not race.
     */
    private final AtomicInteger connections = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Each post of the websocket-connected notification adds one to the count.
        NotificationCenter.registerNotification((name, event) -> connections.incrementAndGet(),
                NotificationCenter.NOTIFICATION_WEBSOCKET_CONNECTED);
    }

    @Test
    public void bootWithStoredLoginStartsTheServiceThatConnectsAndNotifies() throws Exception {
        Peer me = new Peer(), buddy = new Peer();
        buddy.invite(me);
        PFManager.initializePreferenceManager(host.app);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 300 ms lets any work started by the broadcast run; with no stored token no MainService
        // instance exists.
        host.run(300);
        assertNull(MainService.getInstance());

        // A former session stored the login and the buddy.
        PFManager.setString("API_TOKEN", me.token);
        PFManager.setInt("API_USERID", me.id);
        // The contact goes into the per-user database named "User" followed by the id, so the
        // buddy is known in the new process.
        new DBManager(host.app, "User" + me.id).addContact(new User(buddy.id, buddy.name, "", "", "", false));
        Jobs.newProcess();
        // setUp is run again after the new process, so the counter listens there too.
        setUp();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Exactly one connection is expected from the boot.
        assertTrue(host.runUntil(() -> connections.get() == 1, 10000));
        Peer.sendText(buddy, "chat/sendMessage?buddyid=" + me.id, "hi");
        ShadowNotificationManager shown = shadowOf(host.app.getSystemService(NotificationManager.class));
        // One notification, titled with the buddy's name.
        assertTrue(host.runUntil(() -> shown.size() == 1
                && buddy.name.equals(shown.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)), 10000));

        // No screen was there to store the message; the tapped notification's chat still shows it.
        shown.getAllNotifications().get(0).contentIntent.send();
        // The chat opened from the notification has to load the message itself.
        ListView messages = Jobs.await(host, ChatMainActivity.class, 3000).findViewById(R.id.ChatMain_ListView);
        assertTrue(host.runUntil(() -> Jobs.rows(messages, R.id.ChatMsg_Item_Txt).equals("[hi]"), 3000));
    }

    @Test
    public void powerConnectedToastsAndWifiBackReconnects() throws Exception {
        PFManager.initializePreferenceManager(host.app);
        PFManager.setBoolean("BR_REGISTERED", true); // as a former process of the app left it
        MainActivity main = Jobs.launchLoggedIn(host, new Peer(), MainActivity.class);
        // Waiting for CONNECTED first means the connection count is settled before the broadcasts.
        assertTrue(host.runUntil(() -> Jobs.text(main, R.id.txt_main_status).equals("CONNECTED"), 10000));
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Running pending main-thread work lets the receiver's toast appear.
        host.run(0);
        assertEquals("AC plugged", ShadowToast.getTextOfLatestToast());

        int before = connections.get();
        // A lost connection must not reconnect, while a regained one must raise the count by
        // exactly one; for false the wait has no time, and only the 1000 ms run follows.
        for (boolean wifi : new boolean[]{false, true}) {
            host.app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                    .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, wifi));
            host.runUntil(() -> wifi && connections.get() > before, wifi ? 10000 : 0);
            host.run(1000);
            assertEquals(before + (wifi ? 1 : 0), connections.get());
        }
    }
}
