package cl.lanrimex.ing.adi.ucursos_api.interfaces;

import cl.lanrimex.ing.adi.ucursos_api.UcursosError;

/**
 * Llamada de regreso de un pedido a la API de la plataforma.
 */
public interface UcursosApiCallback {

    /**
     * El pedido respondió con éxito.
     *
     * @param response cuerpo de la respuesta.
     */
    void onUcursosApiSuccess(byte[] response);

    /**
     * El pedido falló.
     *
     * @param error descripción y código del error.
     */
    void onUcursosApiError(UcursosError error);

    /**
     * Se llama después de onUcursosApiSuccess u onUcursosApiError.
     */
    void onUcursosApiPostExecution();
}
