/*
 * An event that carries one chat message and is tagged with the chat event type.
 */
package com.brivivex.meotalk.Event;

import com.brivivex.meotalk.Model.ChatMsg;

public class ChatEvent extends Event {
	public ChatMsg data;

	public ChatEvent(ChatMsg data) {
		super();
		eventType = EVENT_TYPE_CHAT;
		this.data = data;
	}

}
