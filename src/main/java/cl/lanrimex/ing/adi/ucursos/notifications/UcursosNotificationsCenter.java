package cl.lanrimex.ing.adi.ucursos.notifications;

import android.content.Context;

import cl.lanrimex.ing.adi.ucursos.models.Feed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Conjunto de mensajes push cuyas notificaciones est치n emitidas y agrupadas.
 *
 * Colecciona los mensajes push ({@link UcursosNotification}) en memoria, almacenados en un lista
 * y cargados desde la base de datos. En otras palabras, es un "feed" de solo "push".
 *
 * El modo en el cual se emite la notificaci칩n al usuario (existe una o se
 * agrupan varias) es explicado en {@link UcursosNotificationHandler}.
 *
 */
public class UcursosNotificationsCenter {

    private Context context;
    private List<UcursosNotification> notifications = new ArrayList<>();
    private static volatile UcursosNotificationsCenter INSTANCE;

    private UcursosNotificationsCenter(Context context) {
        // The application context is kept, so the singleton outlives no activity.
        this.context = context.getApplicationContext();
        load();
    }

    /**
     * Only the first caller's context is used. Later arguments are ignored.
     */
    public static UcursosNotificationsCenter getInstance(Context context) {
        if (INSTANCE == null)
            synchronized (UcursosNotificationsCenter.class) {
                if (INSTANCE == null)
                    INSTANCE = new UcursosNotificationsCenter(context);
            }
        return INSTANCE;
    }

    /**
     * Obtiene la cantidad de notificaciones en la lista.
     */
    public int size() {
        return notifications.size();
    }

    /**
     * Obtiene una notificaci칩n de la lista.
     *
     * @param i 칤ndice de la notificaci칩n
     */
    public UcursosNotification get(int i) {
        // An empty list, or an index past the end, gives null instead of throwing.
        if (notifications.size() < 1 || i >= notifications.size())
            return null;
        return notifications.get(i);
    }

    /**
     * Almacena una (nueva) notificaci칩n.
     *
     * @param msg Atributos del mensaje push en formato JSON (diccionario).
     */
    public void add(Map<String, String> msg) {
        // A message that fails to parse is logged and dropped, leaving the list unchanged.
        try {
            notifications.add(new UcursosNotification(msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        // Persists the whole list, not only the newest message.
        Feed.saveFromPush(context, notifications);
    }

    private void load() {
        notifications = Feed.getPushFeeds(context);
    }

    public void clear() {
        // Empties both the in-memory list and the stored push feeds.
        notifications.clear();
        Feed.deleteFeedsFromPush(context);
    }
}
