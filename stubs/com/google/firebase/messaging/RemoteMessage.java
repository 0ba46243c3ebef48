/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), which is not served here.
 * Carries a message id and a data map; built by whoever delivers the message (a test, the start command).
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its id and its data payload.
 */
public class RemoteMessage {

	private final String messageId;
	private final Map<String, String> data;

	/**
	 * @param messageId id of the message
	 * @param data      payload; copied into a map of the message's own, that getData returns
	 */
	public RemoteMessage(String messageId, Map<String, String> data) {
		this.messageId = messageId;
		this.data = data == null ? new HashMap<String, String>() : new HashMap<String, String>(data);
	}

	public Map<String, String> getData() {
		return data;
	}

	public String getMessageId() {
		return messageId;
	}
}
