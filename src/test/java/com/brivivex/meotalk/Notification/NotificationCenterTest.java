/*
 * Tests NotificationCenter's static registry. Listeners register per event name, a notification
 * reaches only the listeners of that name, and removing a listener stops delivery to it alone.
 */
package com.brivivex.meotalk.Notification;

import com.brivivex.meotalk.Event.Event;
import com.brivivex.meotalk.Listener.INotificationListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class NotificationCenterTest {

    private static class Recorder implements INotificationListener {
        final List<Event> received = new ArrayList<Event>();

        @Override
        public void onNotification(String event, Event obj) {
            received.add(obj);
        }
    }

    @Test
    public void deliversToRegisteredListenersUntilRemoved() {
        // The registry is reached through static calls and outlives a single test, so it is
        // cleared first.
        NotificationCenter.removeAllNotifications();
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        Recorder other = new Recorder();
        NotificationCenter.registerNotification(a, NotificationCenter.NOTIFICATION_CHAT_CHANGED);
        NotificationCenter.registerNotification(b, NotificationCenter.NOTIFICATION_CHAT_CHANGED);
        NotificationCenter.registerNotification(other, NotificationCenter.NOTIFICATION_CONTACT_ADDED);

        Event first = new Event();
        NotificationCenter.notifyNotification(NotificationCenter.NOTIFICATION_CHAT_CHANGED, first);
        NotificationCenter.removeNotification(a, NotificationCenter.NOTIFICATION_CHAT_CHANGED);
        NotificationCenter.notifyNotification(NotificationCenter.NOTIFICATION_CHAT_CHANGED, new Event());

        // Listener a received only the first event, the very same object. Listener b received both
        // events, and other received neither, since it listens to another name.
        assertEquals(1, a.received.size());
        assertSame(first, a.received.get(0));
        assertEquals(2, b.received.size());
        assertEquals(0, other.received.size());
    }
}
