/*
 * Builds and posts an Android notification from a push message held as a string map. Subclasses
 * supply the id, the text and whether to notify, while this class fills in default title, group,
 * icons, colours, sound, vibration and lights. notifyToUser() checks that the handler is
 * notifiable and that an account exists, takes getNotification(), attaches the tap intent from
 * getNotificationIntent() and posts it under getId(). Subclasses that build state in process()
 * need it to run before notifyToUser(). On Android 8 and later, createNotificationChannel must
 * have registered CHANNEL_ID first.
 */
package cl.lanrimex.ing.adi.ucursos.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Manejador de notificaciones push.
 * <p>
 * Cuando se recibe un mensaje push se crea instancia un manejador para realizar
 * las acciones necesarias (mostrar la notificaci贸n, iniciar el servicio de
 * sincronizaci贸n, etc).
 * {@link UcursosNotificationHandler} para las notificaciones push de U-Cursos
 * y {@link UrlNotificationHandler} para las notificaciones push con URL.
 * <p>
 * Esta clase posee constantes por defecto para muchos m茅todos de la definici贸n
 * del mensaje push. Las subclases pueden sobreescribir dichos m茅todos para
 * obtener respuestas especializadas.
 */
public abstract class NotificationHandler {

    protected Context context;
    /**
     * Push payload keys mapped to their values; the U-Cursos handler also writes into it.
     */
    protected Map<String, String> msg;
    /**
     * Id of the one channel every notification here is built for; createNotificationChannel
     * registers it.
     */
    public static String CHANNEL_ID = "unot";

    public NotificationHandler (Context context, Map<String, String> msg){
        this.context = context;
        this.msg = msg;
    }

    /**
     * Passed to NotificationManager.notify, so posting again with the same id replaces the
     * notification already shown.
     */
    abstract int getId();

    /* make constant methods methods to easy subclass override */

    abstract boolean isUserNotifiable();

    CharSequence getTicker() {
        return getContentText();
    }

    /**
     * Zero means no count, since getNotification only calls setNumber for non-zero values.
     */
    int getNumber() {
        return NUMBER;
    }

    /**
     * Indica si el sonido est谩 habilitado.
     */
    boolean sound(){
        return true;
    }

    /**
     * Indica si la vibraci贸n est谩 habilitada.
     */
    boolean vibrate(){
        // Reads the vibrate preference and treats a never-set value as enabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.preferences_key_notifications_vibrate), true);
    }

    long getTime (){
        return System.currentTimeMillis();
    }

    abstract public boolean process();

    /**
     * Quiet time applies only when the preference is on; the allowed window is 07:00 to 23:00 of
     * the current local day.
     */
    boolean isInQuietTime(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(R.string.preferences_key_notifications_quiet_time);
        if (!sp.getBoolean(key, false))
            return false;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Starting from the epoch keeps the current minutes and seconds out of the computed
        // bounds; only date and hour are set below.
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        long from = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        long to = calendar.getTimeInMillis();
        Long now = new Date().getTime();
        // At 06:30 from > now and at 23:15 now > to, so both give true; at 12:00 both tests fail
        // and the result is false.
        return from > now || now > to;
    }

    void setLights(NotificationCompat.Builder builder) {
        // Blinks in the light colour, 500 ms on and 500 ms off.
        builder.setLights(getNotificationColor(), 500, 500);
    }

    int getBackgroundColor(){
        return ContextCompat.getColor(context, R.color.notification_icon);
    }

    int getNotificationColor(){
        return ContextCompat.getColor(context, R.color.notification_light);
    }

    private static final int NUMBER = 0;

    String getGroup() {
        return "U-Cursos";
    }

    CharSequence getContentTitle() {
        return "U-Cursos";
    }

    abstract CharSequence getContentText();

    boolean setAutoCancel() {
        return true;
    };

    int getSmallNotificationIcon() { return R.drawable.ic_stat_notify; }

    Bitmap getLargeNotificationIcon() { return null; }

    NotificationCompat.Style getNotificationStyle() {
        return null;
    }

    /**
     * Returns null when there is no context. During quiet time the notification is built without
     * lights, sound or vibration and marked silent (on Android 8+ the channel would sound otherwise),
     * so it appears silently.
     */
    Notification getNotification() {

        if (context == null)
            return null;

        // Public visibility lets the full content show on the lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The builder setters return the same builder, so builder and notificationBuilder are one
        // object.
        NotificationCompat.Builder notificationBuilder = builder
                .setContentTitle(getContentTitle())
                .setContentText(getContentText())
                .setTicker(getTicker())
                .setWhen(getTime())
                .setSmallIcon(getSmallNotificationIcon());

        String group = getGroup();
        // Each grouped notification is marked as its own group summary; a null group skips
        // grouping.
        if (group != null)
            notificationBuilder
                    .setGroup(group)
                    .setGroupSummary(true);

        Bitmap icon = getLargeNotificationIcon();
        if (icon != null) {
            notificationBuilder.setLargeIcon(icon);
        }

        NotificationCompat.Style style = getNotificationStyle();
        if (style != null)
            notificationBuilder.setStyle(style);

        if (getNumber() != 0)
            builder.setNumber(getNumber());

        notificationBuilder.setColor(getBackgroundColor());
        notificationBuilder.setAutoCancel(setAutoCancel());

        if (isInQuietTime())
            return notificationBuilder.setSilent(true).build();

        setLights(notificationBuilder);

        if (sound())
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

        // Uses the pattern from getVibratePattern instead of the default vibration.
        if (vibrate())
            notificationBuilder.setVibrate(getVibratePattern());

        return notificationBuilder.build();
    }

    Intent getNotificationIntent() {
        return MainActivity.getNewActivityIntent(context);
    }

    public void notifyToUser () {
        // Returns before building when there is no account, so nothing is shown to a signed-out
        // user.
        if (context == null
                || !isUserNotifiable()
                || UcursosApi.getInstance(context).getAccountsCount() == 0)
            return;

        Notification notification = getNotification();
        // Request code 0 with FLAG_CANCEL_CURRENT cancels an earlier matching pending intent, so a
        // tap carries the latest extras.
        notification.contentIntent = PendingIntent.getActivity(context, 0, getNotificationIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing the subclass id replaces whatever notification was already shown under it.
        manager.notify(getId(), notification);

        // Each posted notification also forces a sync of the pending-counts provider.
        SyncAdapterUtilities.forceStart(context, "cl.lanrimex.ing.adi.ucursos.providers.menuelementspendingcounts");
    }

    /**
     * Below Android 8 channels do not exist and nothing is done.
     */
    public static void createNotificationChannel(Context context) {

        // The user-visible name of the channel.
        // The user-visible description of the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Android reads this as alternating off and on times in ms, starting with a delay: wait 50,
     * buzz 50, wait 50, buzz 50, wait 100, buzz 50.
     */
    long[] getVibratePattern() {
        return new long[]{50, 50, 50, 50, 100, 50};
    }
}
