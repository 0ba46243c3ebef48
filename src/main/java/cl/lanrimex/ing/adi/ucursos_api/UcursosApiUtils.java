package cl.lanrimex.ing.adi.ucursos_api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utilidades de la API de la plataforma (UcursosApi).
 */
class UcursosApiUtils {

    /**
     * Obtiene el versionCode de la aplicación.
     *
     * @param context Contexto de la aplicación.
     * @return versionCode del manifiesto, o 0 si no se pudo leer.
     */
    static int getAppVersionCode(Context context) {
        // The package asks about itself; if the lookup still fails, 0 stands for "unknown
        // version".
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Indica si hay una red activa y conectada.
     *
     * @param context Contexto de la aplicación.
     * @return true si hay conexión.
     */
    static boolean isNetworkConnected(Context context) {
        // getSystemService may return null; that case, like having no active network, answers
        // false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
