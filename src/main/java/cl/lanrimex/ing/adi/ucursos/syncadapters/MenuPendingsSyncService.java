package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio que el sistema enlaza para sincronizar los contadores de pendientes del menú con MenuPendingsSyncAdapter.
 */
public class MenuPendingsSyncService extends Service {

    private static final Object syncAdapterLock = new Object();
    private static MenuPendingsSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Un solo adapter por proceso, aunque el servicio se cree varias veces.
        synchronized (syncAdapterLock) {
            // The adapter is static and created under the lock, so every instance of this service
            // in the process shares one adapter.
            if (syncAdapter == null) {
                syncAdapter = new MenuPendingsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so syncAdapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
