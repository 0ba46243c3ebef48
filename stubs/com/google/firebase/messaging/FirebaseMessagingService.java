/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging), which is not
 * served here. A plain bound-less Service: whoever plays the push system's part (a test, the start command)
 * creates the service and calls onNewToken / onMessageReceived on it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base class of the app's Firebase messaging service.
 */
public class FirebaseMessagingService extends Service {

	/**
	 * Called when a new registration token is issued for this device.
	 */
	public void onNewToken(String token) {
	}

	/**
	 * Called when a push message arrives.
	 */
	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
