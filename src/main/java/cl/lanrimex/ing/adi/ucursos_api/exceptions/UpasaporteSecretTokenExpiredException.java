package cl.lanrimex.ing.adi.ucursos_api.exceptions;

/**
 * El secret token del servicio de ingreso no existe o ya no es válido; hay que volver a ingresar.
 */
public class UpasaporteSecretTokenExpiredException extends Exception {

    /**
     * For when there is no server response to attach, as when no token was ever stored.
     */
    public UpasaporteSecretTokenExpiredException() {
        super();
    }

    /**
     * @param message respuesta del servidor que rechazó el secret token.
     */
    public UpasaporteSecretTokenExpiredException(String message) {
        super(message);
    }
}
