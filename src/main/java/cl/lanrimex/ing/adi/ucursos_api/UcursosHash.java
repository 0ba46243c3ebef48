package cl.lanrimex.ing.adi.ucursos_api;

import android.content.Context;
import android.content.SharedPreferences;

import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosHashChangedCallback;

/**
 * UcursosHash.
 *
 */
class UcursosHash {

    /**
     * Preferences file that holds the last hash and when it was saved.
     */
    private static final String PREFS_NAME = "UCURSOS_HASH_MANAGER";

    /**
     * In seconds, matching the epoch-seconds timestamps stored below.
     */
    private static final int TTL = 3600; // 1 hora


    /**
     * Compara el hash con el guardado; si es distinto o pasó más de 1 hora
     * desde la última vez que se guardó, se ejecuta el callback.
     *
     * @param context                    Contexto Android.
     * @param newHash                    Hash de U-cursos.
     * @param ucursosHashChangedCallback Callback para cuando el hash es distinto.
     */
    static void check(
            Context context,
            String newHash,
            UcursosHashChangedCallback ucursosHashChangedCallback
    ) {

        // Responses without a U-Hash header leave the stored state and callback untouched.
        if (newHash == null)
            return;

        SharedPreferences preferencias = context.getApplicationContext().getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        String oldHash = preferencias.getString(
                "HASH",
                ""
        );
        // Epoch seconds fit in an int; with no stored date (0) the difference is huge, so the
        // first check always fires.
        int now = (int) (System.currentTimeMillis() / 1000);

        int hashDate = preferencias.getInt(
                "HASH_DATE2",
                0
        );

        int diff = now - hashDate;

        // The callback is skipped only when the hash matches and less than TTL seconds have
        // passed; e.g. the same hash 3600 s later fires it again.
        if (oldHash.equals(newHash) &&
                diff < TTL)
            /*
             * Nada a reportar.
             */
            return;

        // The new hash and time are saved before the callback runs, so a callback that triggers
        // another check does not fire again.
        preferencias.edit().putString(
                "HASH",
                newHash
        ).putInt(
                "HASH_DATE2",
                now
        ).apply();

        if (ucursosHashChangedCallback != null) {

            ucursosHashChangedCallback.onUcursosHashChanged(newHash);
        }
    }
}
