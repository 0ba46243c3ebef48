/*
 * Do-nothing handler: it never reports itself notifiable, so notifyToUser returns before any of
 * its null values are used, and process() reports false.
 */
package cl.lanrimex.ing.adi.ucursos.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class NullNotificationHandler extends NotificationHandler {

    public NullNotificationHandler(Context context, Map<String, String> msg) {
        super(context, msg);
    }

    @Override
    int getId() {
        return 0;
    }

    @Override
    boolean isUserNotifiable() {
        return false;
    }

    @Override
    Notification getNotification() {
        return null;
    }

    @Override
    Intent getNotificationIntent() {
        return null;
    }

    @Override
    String getContentText() {
        return null;
    }

    @Override
    public boolean process() {
        return false;
    }
}
