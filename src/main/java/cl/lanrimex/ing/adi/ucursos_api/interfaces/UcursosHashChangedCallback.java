package cl.lanrimex.ing.adi.ucursos_api.interfaces;

/**
 * Llamada de regreso para cuando cambia el hash de la plataforma (header U-Hash).
 */
public interface UcursosHashChangedCallback {

    /**
     * @param hash nuevo hash de la plataforma.
     */
    void onUcursosHashChanged(String hash);
}
