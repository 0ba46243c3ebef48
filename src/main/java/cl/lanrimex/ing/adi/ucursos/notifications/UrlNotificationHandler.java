/*
 * Shows a notification whose text is the message title and whose tap opens the message URL in a
 * viewing app. process() accepts only messages that carry both keys, and sound and vibration are
 * on only when the message asks for them.
 */
package cl.lanrimex.ing.adi.ucursos.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

/**
 * Maneja las notificaciones que solo poseen una URL.
 * Una notificaci칩n de este tipo es aquella que posee por contenido solo un t칤tulo y una URL.
 */
public class UrlNotificationHandler extends NotificationHandler {

    public UrlNotificationHandler(Context context, Map<String, String> msg) {
        super(context, msg);
    }

    @Override
    int getId() {
        return 1;
    }

    @Override
    boolean isUserNotifiable() {
        // isAllowedSource always returns true, so every message counts as notifiable.
        return isAllowedSource();
    }

    @Override
    public boolean process() {
        return msg.containsKey(INTENT_KEY_URL) &&
                msg.containsKey(INTENT_KEY_TITLE);
    }

    @Override
    Intent getNotificationIntent() {
        // Builds a view intent straight from the URL value, so the tap opens it in whichever app
        // handles that link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.get(INTENT_KEY_URL)));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    String getContentText() {
        return msg.get(INTENT_KEY_TITLE);
    }

    @Override
    boolean vibrate() {
        // Boolean.valueOf is true only for text equal to "true" ignoring case, so values such as
        // "1" or "yes" leave vibration off; sound below follows the same rule.
        return msg.containsKey(INTENT_KEY_VIBRATE) && Boolean.valueOf(msg.get(INTENT_KEY_VIBRATE));
    }

    @Override
    boolean sound() {
        return msg.containsKey(INTENT_KEY_SOUND) && Boolean.valueOf(msg.get(INTENT_KEY_SOUND));
    }

    private boolean isAllowedSource() {
        return true;
    }

    public static final String INTENT_KEY_URL = "u";
    public static final String INTENT_KEY_SOURCE = "source";
    public static final String INTENT_KEY_TITLE = "t";
    public static final String INTENT_KEY_VIBRATE = "vibrate";
    public static final String INTENT_KEY_SOUND = "sound";
}
