package com.brivivex.meotalk.Listener;

import com.brivivex.meotalk.Event.Event;

public interface INotificationListener {
	void onNotification(String event, Event obj);//event name, event object
}
