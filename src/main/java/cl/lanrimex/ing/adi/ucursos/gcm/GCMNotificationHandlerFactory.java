/*
 * Turns an incoming push payload, from Firebase or Huawei messaging, into a NotificationHandler
 * chosen by the keys in its data map. Both public getInstance overloads take the data map and
 * message id from their own message type and pass them to _getInstance. That method adds the id to
 * the map and picks a handler. When nothing matches it returns a do-nothing handler, so callers
 * never get null.
 */
package cl.lanrimex.ing.adi.ucursos.gcm;

import android.content.Context;

import androidx.annotation.NonNull;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.notifications.NotificationHandler;
import cl.lanrimex.ing.adi.ucursos.notifications.NullNotificationHandler;
import cl.lanrimex.ing.adi.ucursos.notifications.UcursosNotificationHandler;
import cl.lanrimex.ing.adi.ucursos.notifications.UrlNotificationHandler;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GCMNotificationHandlerFactory {

    /**
     * Payload key whose presence alone selects the typed branch; of its values, only url produces
     * a real handler.
     */
    public static final String NOTIFICATION_TYPE = "type";
    @SuppressWarnings("WeakerAccess")
    public static final String NOTIFICATION_TYPE_URL = "url";


    public NotificationHandler getInstance(@NonNull Context context, @NonNull RemoteMessage message) {
        return _getInstance(context, message.getData(), message.getMessageId());
    }

    public NotificationHandler getInstance(@NonNull Context context, @NonNull com.huawei.hms.push.RemoteMessage message) {
        return _getInstance(context, message.getDataOfMap(), message.getMessageId());
    }

    private NotificationHandler _getInstance(@NonNull Context context, Map<String, String> data, String messageId) {
        // Default result, returned for an empty payload, for a type other than url, or when no
        // known keys are present.
        NotificationHandler handler = new NullNotificationHandler(context, null);

        if (data == null || data.size() == 0) {
            return handler;
        }

        // Writes into the caller's map, so the chosen handler finds the message id under
        // message_id.
        data.put("message_id", messageId);

        // A type key wins over the other checks: a payload with type set to anything but url, plus
        // c and i, still ends with the null handler.
        if (data.containsKey(NOTIFICATION_TYPE)) {
            if (NOTIFICATION_TYPE_URL.equals(data.get(NOTIFICATION_TYPE)))
                handler = new UrlNotificationHandler(context, data);
        } else if (data.containsKey("c") && data.containsKey("i")) {
            handler = new UcursosNotificationHandler(context, data);
        } else if ("Ping!".equals(data.get("t"))) {
            data.put("source", "u-cursos.cl");
            data.put("vibrate", "true");
            data.put("sound", "true");
            data.put("u", "https://ucampus.cl");
            data.put("t", context.getString(R.string.test_notification));

            handler = new UrlNotificationHandler(context, data);
        }
        return handler;
    }
}
