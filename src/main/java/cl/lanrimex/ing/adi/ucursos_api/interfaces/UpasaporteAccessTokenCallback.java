package cl.lanrimex.ing.adi.ucursos_api.interfaces;

import cl.lanrimex.ing.adi.ucursos_api.UcursosError;

/**
 * Llamada de regreso de la obtención de un access token del servicio de ingreso.
 */
public interface UpasaporteAccessTokenCallback {

    /**
     * @param accessToken access token obtenido.
     */
    void onUpasaporteAccessToken(String accessToken);

    /**
     * @param error descripción y código del error.
     */
    void onUpasaporteError(UcursosError error);
}
