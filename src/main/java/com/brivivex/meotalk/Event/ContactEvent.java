/*
 * An event that carries one user and is tagged with the contact event type.
 */
package com.brivivex.meotalk.Event;

import com.brivivex.meotalk.Model.User;

public class ContactEvent extends Event{
	public User data;

	public ContactEvent(User user) {
		super();
		this.data = user;
		this.eventType = EVENT_TYPE_CONTACT;
	}
	
}
