/*
 * Stores a path, optional form parameters and a headers-only flag, then hands them to UcursosApi
 * as a blocking or asynchronous authenticated request, or as an asynchronous request without a
 * session token. A null map gives GET; otherwise the entries are POSTed as a form.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;

import java.util.Map;

/**
 * UcursosRequest.
 */
public class UcursosRequest {

    private UcursosApi api;
    private String path;
    private Map<String, String> parameters;
    private boolean headersOnly;

    UcursosRequest(UcursosApi api, String path) {
        this(api, path, null);
    }

    UcursosRequest(UcursosApi api, String path, Map<String, String> parameters) {
        this.api = api;
        this.path = path;
        this.parameters = parameters;
        headersOnly = false;
    }

    UcursosRequest(UcursosApi api, String path, Map<String, String> parameters, boolean headersOnly) {
        this.api = api;
        this.path = path;
        this.parameters = parameters;
        this.headersOnly = headersOnly;
    }

    /**
     * Ejecuta el pedido de forma bloqueante.
     *
     * @param callback UcursosApiCallback.
     */
    public void blockingExecute(UcursosApiCallback callback) {

        // Token lookup, the request and up to two retries after a 401 all run on the calling
        // thread, so this blocks.
        api.request(path, parameters, callback, false, this.headersOnly);
    }

    /**
     * Ejecuta el pedido de forma asíncrona.
     *
     * @param callback UcursosApiCallback.
     */
    public void asyncExecute(UcursosApiCallback callback) {

        api.request(path, parameters, callback, true, this.headersOnly);
    }

    public void unauthExecute(UcursosApiCallback callback) {

        // headersOnly is ignored here; the session cookie is empty and a 401 is not retried.
        api.unauthRequest(path, parameters, callback);
    }


}
