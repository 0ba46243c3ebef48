/*
 * Stand-in for com.huawei.hms.push.HmsMessageService (Huawei Push Kit), which is not served here. A plain
 * bound-less Service: whoever plays the push system's part (a test, the start command) creates the service and
 * calls onNewToken / onMessageReceived on it.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base class of the app's Huawei messaging service.
 */
public class HmsMessageService extends Service {

	/**
	 * Called when a new push token is issued for this device.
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
