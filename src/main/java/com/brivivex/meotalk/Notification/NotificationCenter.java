/*
 * Keeps a process-wide registry that maps a notification name to the listeners subscribed to it,
 * and delivers events to them. Callers subscribe with registerNotification, post with
 * notifyNotification, and unsubscribe one listener, one name or everything with the remove
 * methods. All state sits in a single static map shared by every caller. Delivery is synchronous
 * on the posting thread, and listeners are called in the order they were registered.
 */
package com.brivivex.meotalk.Notification;

import com.brivivex.meotalk.Event.Event;
import com.brivivex.meotalk.Listener.INotificationListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class NotificationCenter {
	
	public final static String NOTIFICATION_CONTACT_ADDED = "NOTIFICATIONCONTACTADDED";
	public final static String NOTIFICATION_CONTACT_REMOVED = "NOTIFICATIONCONTACTREMOVED";
	public final static String NOTIFICATION_CHAT_CHANGED = "NOTIFICATIONCHATCHANGED";
	public final static String NOTIFICATION_WEBSOCKET_CLOSED = "NOTIFICATIONWEBSOCKETCLOSED";
	public final static String NOTIFICATION_WEBSOCKET_CONNECTED = "NOTIFICATIONWEBSOCKETCONNECTED";
	
	/**
	 * Each name gets its own LinkedList on first registration. Clearing a name's list keeps the
	 * key, so a later registration reuses the existing list.
	 */
	private static HashMap<String, List<INotificationListener>> subscribers = new HashMap<>();
	
	public static void registerNotification(INotificationListener obs, String notoficationName)
	{
		if (subscribers.get(notoficationName) == null) 
		{
			subscribers.put(notoficationName, new LinkedList<INotificationListener>());
		}
		// The same listener may be added twice under one name, in which case it is called twice
		// for each event.
		List<INotificationListener> objects = subscribers.get(notoficationName);
		if (objects != null) 
		{
			objects.add(obs);
		}
	}
	
	public static void removeNotification(INotificationListener obs, String notoficationName)
	{
		if ((notoficationName != null) && (subscribers != null) && (subscribers.size() != 0) && (subscribers.get(notoficationName) != null))
		{
			List<INotificationListener> objects = subscribers.get(notoficationName);
			if (objects != null) 
			{
				// List.remove drops only the first matching entry, so a listener registered twice
				// stays subscribed once.
				objects.remove(obs);
			}
		}
	}
	
	public static void removeNotificationsFor(String notoficationName){
		if ((notoficationName != null) && (subscribers != null) && (subscribers.size() != 0) && (subscribers.get(notoficationName) != null))
		{			
			List<INotificationListener> objects = subscribers.get(notoficationName);
			if (objects != null) 
			{
				objects.clear();
			}
		}
	}
	
	public static void removeAllNotifications(){
		// Drops every name along with its list, unlike removeNotificationsFor, which keeps the key
		// and empties the list.
		subscribers.clear();
	}
	
	public static void notifyNotification(String notoficationName, Event data) 
	{		
		if ((notoficationName != null) && (subscribers != null) && (subscribers.size() != 0) && (subscribers.get(notoficationName) != null))
		{			
			List<INotificationListener> objects = subscribers.get(notoficationName);
			// The for-each iterator is live over the subscriber list, so a listener must not
			// register or remove listeners for this same name while it is being notified.
			for(INotificationListener obj : objects)
			{
				if(obj != null) 
				{
					// The name is passed back so that one listener can serve several
					// notifications. The data may be null, as it is for the websocket connected
					// and closed posts.
					obj.onNotification(notoficationName, data);
				}
			}
		}
	}

}
