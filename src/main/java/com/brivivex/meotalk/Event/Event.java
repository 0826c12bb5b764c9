/*
 * Base event holding a string type tag that subclasses set.
 */
package com.brivivex.meotalk.Event;

public class Event {
	
	public static final String EVENT_TYPE_CHAT		= "CHATMSG";
	public static final String EVENT_TYPE_CONTACT	= "CONTACT";
	
	public String eventType;
}
