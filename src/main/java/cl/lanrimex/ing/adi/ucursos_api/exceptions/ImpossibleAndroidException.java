package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * El AccountManager de Android falló de una forma que no debería ocurrir
 * (por ejemplo, getAccountsByType lanzó una excepción).
 */
public class ImpossibleAndroidException extends Exception {

    /**
     * Carries no message: callers act on the type alone.
     */
    public ImpossibleAndroidException() {
        super();
    }
}
