package cl.lanrimex.ing.adi.ucursos_api;

import android.content.Context;

/**
 * UcursosRequestAgent.
 * Callback para user-agent en ucursos.
 *
 */
public interface UcursosRequestAgent {

    /**
     * Called on every authenticated request; the returned string becomes the User-Agent header.
     */
    String getString(Context context);
}
