package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * No hay una cuenta del servicio de ingreso agregada al dispositivo.
 */
public class UpasaporteAccountNotPresentException extends Exception {

    /**
     * Carries no message: callers act on the type alone.
     */
    public UpasaporteAccountNotPresentException() {
        super();
    }
}
