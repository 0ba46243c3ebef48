/*
 * Huawei push entry point: a new token is registered with the server under type huawei, and each
 * incoming message becomes a handler from GCMNotificationHandlerFactory whose notification is
 * shown only when process returns true.
 */
package cl.lanrimex.ing.adi.ucursos.gcm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cl.lanrimex.ing.adi.ucursos.notifications.NotificationHandler;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class UcursosHuaweiMessagingService extends HmsMessageService {

	@Override
	public void onNewToken(@Nullable String token) {
		if(token == null) return;
		GcmUtilities.registerKey(getApplicationContext(), token, "huawei");
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage message) {
		NotificationHandler notificationHandler = new GCMNotificationHandlerFactory().getInstance(getApplicationContext(), message);
		if(notificationHandler.process())
			notificationHandler.notifyToUser();
	}
}
