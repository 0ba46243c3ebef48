package cl.lanrimex.ing.adi.ucursos.interfaces;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Interfaz para conocer si una activity sigue corriendo, obtenerla y manejar sus diálogos
 */
public interface ActivityRunningInterface {
    /**
     * Lets helpers reach the hosting activity, check whether it still runs, and track or close its
     * dialogs.
     */
    Activity getActivity();
    boolean isActivityRunning();
    void dismissDialogs();
    void putDialog(AppCompatDialog dialog);
}
