package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio que el sistema enlaza para sincronizar las novedades con FeedsSyncAdapter.
 */
public class FeedsSyncService extends Service {

    private static final Object syncAdapterLock = new Object();
    private static FeedsSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Un solo adapter por proceso, aunque el servicio se cree varias veces.
        synchronized (syncAdapterLock) {
            // The adapter is static and created under the lock, so every instance of this service
            // shares one.
            if (syncAdapter == null) {
                syncAdapter = new FeedsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so syncAdapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
