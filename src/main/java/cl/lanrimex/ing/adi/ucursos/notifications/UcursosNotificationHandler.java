/*
 * Turns each U-Cursos push message into one running notification under a fixed id, backed by the
 * shared UcursosNotificationsCenter list, which is saved after each addition. process() runs
 * first: under a class-wide lock it stamps and stores the message, remembers the previously newest
 * item, and builds a big-text style for one item or an inbox style for several. The getters then
 * read the list size and newest item, so title, text, count, icon, tap target, lights and alerts
 * follow how many notifications are stacked.
 */
package cl.lanrimex.ing.adi.ucursos.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.utilities.DateUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;

import com.bumptech.glide.Glide;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Manejador de notificaciones push de U-Cursos.
 *
 */
public class UcursosNotificationHandler extends NotificationHandler {
    /**
     * Window in ms inside which a new message arrives without sound or vibration.
     */
    private static final long WAIT_BETWEEN_NOTIFICATIONS_TIME = 1500;
    private UcursosNotificationsCenter notificationsCenter;
    /**
     * Newest stored item before this message was added; null when the list was empty.
     */
    private UcursosNotification previousNotification;
    /**
     * Built in process() and returned by getNotificationStyle, so it stays null until process()
     * has run.
     */
    private NotificationCompat.Style notificationStyle;
    /**
     * Time process() finished, compared with previousNotification's date to decide on alerts.
     */
    private long processTime;
    private static final int BIG_NOTIFICATION_MAX_LINES = 5;

    public UcursosNotificationHandler(Context context, Map<String, String> msg) {
        super(context, msg);
        notificationsCenter = UcursosNotificationsCenter.getInstance(context);
    }

    @Override
    int getId() {
        // Fixed id, so every U-Cursos message updates the same notification rather than adding a
        // new one.
        return 104;
    }

    @Override
    boolean isUserNotifiable() {
        return true;
    }

    @Override
    public boolean process() {
        synchronized (UcursosNotificationHandler.class) {
            if (notificationsCenter == null) {
                previousNotification = null;
                return true;
            }
            previousNotification = notificationsCenter.get(notificationsCenter.size() - 1);
            if (msg.get("c").equals("horario_curso"))
                SyncAdapterUtilities.forceStart(context, "cl.lanrimex.ing.adi.ucursos.providers.events");

            // Stamps the arrival time, which later becomes previousNotification's date for the
            // next message.
            msg.put("f", DateUtilities.ISO_DATE_FORMATTER.format(new Date()));
            // add() swallows parse failures, so a bad message leaves the list unchanged and size
            // can still be 0.
            notificationsCenter.add(msg);
            notificationsCenter.save();

            int size = notificationsCenter.size();
            if (size == 0)
                return false;
            if (size > 1) {
                String contentTitle = String.format(Locale.getDefault(), context.getString(R.string.notification_grouped_formatted), context.getString(R.string.app_name), size);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(contentTitle);
                // Walks from newest to oldest and stops after five lines: with size 7 it adds i =
                // 6, 5, 4, 3, 2 and breaks at 2 <= 7 - 5.
                for (int i = size - 1; i >= 0; i--) {
                    UcursosNotification umsg = notificationsCenter.get(i);
                    if (umsg == null)
                        continue;
                    inboxStyle.addLine(Html.fromHtml(umsg.getTitulo()));
                    if (i <= size - BIG_NOTIFICATION_MAX_LINES)
                        break;
                }
                // Counts items left out of the inbox: size 6 gives 1 and the singular text, size 8
                // gives 3 and the plural format.
                int more = size - BIG_NOTIFICATION_MAX_LINES;
                if (more > 0) {
                    if (more == 1)
                        inboxStyle.setSummaryText(context.getString(R.string.notification_grouped_more_formatted_1));
                    else
                        inboxStyle.setSummaryText(String.format(context.getString(R.string.notification_grouped_more_formatted_2plus), more));
                }
                notificationStyle = inboxStyle;
                SyncAdapterUtilities.setUpdate(context, "cl.lanrimex.ing.adi.ucursos.providers.feeds");
            } else {
                UcursosNotification ucursosNotification = notificationsCenter.get(size - 1);

                notificationStyle = new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(ucursosNotification.getTitulo())
                        .bigText(ucursosNotification.getDescripcion());
            }
            processTime = System.currentTimeMillis();
            return true;
        }
    }

    @Override
    Intent getNotificationIntent() {
        Intent intent = super.getNotificationIntent();
        SyncAdapterUtilities.setUpdate(context, "cl.lanrimex.ing.adi.ucursos.providers.feeds");
        if (notificationsCenter != null)
            if (notificationsCenter.size() == 1) {
                UcursosNotification ucursosNotification = notificationsCenter.get(0);
                if (ucursosNotification != null)
                    intent.putExtra("u", ucursosNotification.getUrl());
            } else {
                intent.removeExtra("u");
                intent.putExtra("c", "usuario.usuario.mis_canales");
            }
        return intent;
    }

    @Override
    CharSequence getContentText() {
        // Shows the newest item's description rendered from HTML; an empty list gives no text.
        UcursosNotification ucursosNotification = notificationsCenter.get(notificationsCenter.size() - 1);
        if(ucursosNotification == null) return null;
        return Html.fromHtml(ucursosNotification.getDescripcion());
    }

    @Override
    int getNumber() {
        return notificationsCenter.size();
    }

    @Override
    String getGroup() {
        // An empty list returns null so getNotification skips grouping.
        return notificationsCenter.size() == 0 ? null : super.getGroup();
    }

    @Override
    NotificationCompat.Style getNotificationStyle() {
        return notificationStyle;
    }

    @Override
    boolean vibrate() {
        // Example: previous stamped at t and processTime t + 1000 gives 1000 < 1500, so no
        // vibration; the same test silences sound below.
        if (previousNotification != null && (processTime - previousNotification.getDate().getTime() < WAIT_BETWEEN_NOTIFICATIONS_TIME))
            return false;
        int size = notificationsCenter.size();
        // Up to five stacked items defer to the user's preference; six or more never vibrate.
        if (size == 1 || size == 2 || size == 3 || size == 4 || size == 5 || size == 0)
            return super.vibrate();
        return false;
    }

    @Override
    boolean sound() {
        return previousNotification == null ||
                (processTime - previousNotification.getDate().getTime() >= WAIT_BETWEEN_NOTIFICATIONS_TIME);
    }

    @Override
    void setLights(NotificationCompat.Builder builder) {
        super.setLights(builder);
        int size = notificationsCenter.size();
        // Blink period grows with the stack: 0–3 items 500 ms, 4–5 items 1000 ms, six or more 1500
        // ms, replacing the value the base set.
        if (size == 0 || size == 1 || size == 2 || size == 3)
            builder.setLights(getNotificationColor(), 500, 500);
        else if (size == 4 || size == 5)
            builder.setLights(getNotificationColor(), 1000, 1000);
        else
            builder.setLights(getNotificationColor(), 1500, 1500);
    }

    @Override
    CharSequence getContentTitle() {
        // Only a single item gets its own title; several items, or an empty title, keep the base
        // title.
        if (notificationsCenter.size() != 1)
            return super.getContentTitle();

        UcursosNotification ucursosNotification = notificationsCenter.get(0);
        String title = ucursosNotification != null ? ucursosNotification.getTitulo() : null;

        if (TextUtils.isEmpty(title))
            return super.getContentTitle();

        return title;
    }

    @Override
    Bitmap getLargeNotificationIcon() {
        // A large icon is shown only for a single item, taken from its channel's last
        // dot-separated part.
        if (notificationsCenter.size() != 1)
            return null;

        UcursosNotification notification = notificationsCenter.get(0);
        String channel = notification != null ? notification.getCanal() : null;

        if (TextUtils.isEmpty(channel))
            return null;

        // For a channel a.b.foro the fragment is foro, which loads the foro.png service image.
        String frag = channel.substring(channel.lastIndexOf(".") + 1);
        if (TextUtils.isEmpty(frag))
            return null;

        try {
                // Blocks the calling thread until the image loads; any failure leaves the
                // notification without a large icon.
                return Glide.with(context)
                        .asBitmap()
                        .load("https://www.u-cursos.cl/d/images/servicios/" + frag + ".png")
                        .submit()
                        .get();
        } catch (Exception ex) {
            return null;
        }
    }
}
