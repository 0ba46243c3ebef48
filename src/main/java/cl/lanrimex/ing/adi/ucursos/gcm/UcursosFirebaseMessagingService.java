/*
 * Firebase push entry point: a new token is registered with the server under type
 * firebase_android, and each incoming message becomes a handler from GCMNotificationHandlerFactory
 * whose notification is shown only when process returns true.
 */
package cl.lanrimex.ing.adi.ucursos.gcm;

import cl.lanrimex.ing.adi.ucursos.notifications.NotificationHandler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class UcursosFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        if(token == null) return;
        GcmUtilities.registerKey(getApplicationContext(), token, "firebase_android");
    }

	@Override
    public void onMessageReceived(RemoteMessage message) {
        NotificationHandler notificationHandler = new GCMNotificationHandlerFactory().getInstance(getApplicationContext(), message);
        if(notificationHandler.process())
            notificationHandler.notifyToUser();
    }

}
