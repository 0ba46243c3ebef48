package cl.lanrimex.ing.adi.ucursos_api.interfaces;

/**
 * Llamada de regreso para cuando cambia el hash de U-cursos (header U-Hash).
 */
public interface UcursosHashChangedCallback {

    /**
     * @param hash nuevo hash de U-cursos.
     */
    void onUcursosHashChanged(String hash);
}
