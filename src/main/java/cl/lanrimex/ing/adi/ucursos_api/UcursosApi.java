package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordActivity;
import cl.lanrimex.ing.adi.ucursos.auth.SendMailActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosHashChangedCallback;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * UcursosApi class.
 * Interface desde donde se llaman métodos relacionados a la API.
 *
 */
public class UcursosApi implements Cloneable {

    /**
     * Instancia singleton.
     */
    private static volatile UcursosApi INSTANCE;

    /**
     * Serializes invalidate-then-fetch so concurrent blocking callers don't each invalidate a
     * token another thread just obtained.
     */
    private static final Object blockingGetAccessTokenLock = new Object();


    /**
     * One client shared by every request of the singleton, so connections are pooled.
     */
    private OkHttpClient httpClient;

    private Context applicationContext;
    /**
     * Set only through getInstance(Activity); when present, token requests go through the Activity
     * so the account manager can show its own screens. It is held weakly, so a destroyed Activity
     * is not kept alive by the singleton.
     */
    private WeakReference<Activity> activity;

    public static final String BASE_URL = "https://www.u-cursos.cl/",
            API_URL = "api/0";

    /**
     * Callback para el hash de U-cursos.
     */
    private UcursosHashChangedCallback ucursosHashChangedCallback;

    /**
     * UcursosUserAgent.
     */
    private UcursosRequestAgent ucursosUserAgent;

    /**
     * Versión del código de la aplicación Android que consume la API.
     */
    private int applicationVersionCode;

    /**
     * Prohibe clonar la clase.
     *
     * @return Objeto clonado.
     * @throws CloneNotSupportedException Esconde el método clone().
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Throwing here keeps clone() from creating a second instance beside the singleton.
        throw new CloneNotSupportedException();
    }

    /**
     * Constructor principal.
     *
     * @param context Contexto Android.
     */
    private UcursosApi(Context context) {
        httpClient = new OkHttpClient();

        // Holding the application context rather than the caller avoids keeping a short-lived
        // Activity alive in the singleton.
        applicationContext = context.getApplicationContext();
        applicationVersionCode = UcursosApiUtils.getAppVersionCode(applicationContext);
    }

    /**
     * Instancia la clase singleton como DCL.
     *
     * @param activity The activity.
     * @return Singleton instance.
     */
    public static UcursosApi getInstance(Activity activity) {

        // Every call overwrites the stored Activity with the latest one, so the singleton always
        // uses the most recent caller.
        UcursosApi localInstance = UcursosApi.getInstance((Context) activity);
        INSTANCE = localInstance;
        INSTANCE.activity = new WeakReference<>(activity);

        return localInstance;
    }

    /**
     * Instancia la clase singleton como DCL.
     *
     * @param context Contexto Android.
     * @return Singleton instance.
     */
    public static UcursosApi getInstance(Context context) {

        // Reads the field once into a local so the null check and the return see the same
        // reference.
        UcursosApi localInstance = INSTANCE;
        if (localInstance == null) { // 1st access (no locking)
            synchronized (UcursosApi.class) { // only for initialization
                localInstance = INSTANCE;
                if (localInstance == null) { // 2nd access (locked)
                    // The context passed on the first call is the one used to build the instance;
                    // later contexts are ignored.
                    INSTANCE = localInstance = new UcursosApi(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * @param accountName Nombre de la cuenta de Upasaporte.
     * @param accessToken Access token de Upasaporte.
     * @return Intent que indica autenticación exitosa a UpasaporteAccountManager.
     */
    public static Intent getAuthenticatorResultOkIntent(
            String accountName,
            String accessToken
    ) {
        return UpasaporteAccountManagerHelper.getAuthenticatorResultOkIntent(accountName, accessToken);
    }

    /**
     * Autentica de forma asíncrona con los servidores de Upasaporte.
     *
     * @param username Nombre de usuario de Upasaporte.
     * @param password Contraseña de Upasaporte.
     * @param callback Callback a ejecutar una vez finalizado el proceso.
     */
    public void asyncLogin(
            String username,
            String password,
            UpasaporteAccessTokenCallback callback
    ) {
        UpasaporteAuth.asyncLogin(
                applicationContext,
                username,
                password,
                applicationVersionCode,
                callback
        );
    }

    /**
     * Cambia la contraseña de Upasaporte.
     *
     * @param username       Nombre de usuario de Upasaporte.
     * @param oldPassword    Vieja contraseña de Upasaporte.
     * @param newPassword    Nueva contraseña de Upasaporte.
     * @param repeatPassword Repetición de la nueva contraseña de Upasaporte.
     * @param callback       Callback para operaciones asíncronas.
     */
    public void asyncChangePassword(
            String username,
            String oldPassword,
            String newPassword,
            String repeatPassword,
            ChangePasswordActivity callback
    ) {
        UpasaporteAuth.asyncChangePassword(
                applicationContext,
                username,
                oldPassword,
                newPassword,
                repeatPassword,
                callback
        );
    }

    /**
     * Envía un mail con la nueva contraseña a Upasaporte.
     *
     * @param username Nombre de usuario de Upasaporte.
     * @param callback Callback para operaciones asíncronas.
     */
    public void asyncSendMail(
            String username,
            SendMailActivity callback
    ) {
        UpasaporteAuth.asyncSendMail(
                applicationContext,
                username,
                callback
        );
    }

    /**
     * Obtiene el número de objetos Account de U-cursos, que en la práctica debe ser 0 o 1.
     *
     * @return El número de cuentas de U-cursos en este dispositivo.
     */
    public int getAccountsCount() {
        return UpasaporteAccountManagerHelper.getAccountsCount(applicationContext);
    }

    /**
     * Obtiene el objeto Account de U-cursos.
     *
     * @return El objeto Account de U-cursos.
     * @throws UpasaporteAccountNotPresentException
     */
    public Account getAccount() throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        return UpasaporteAccountManagerHelper.getAccount(applicationContext);
    }

    /**
     * Establezco un callback para cuando los hashes de U-cursos cambien.
     *
     * @param ucursosHashChangedCallback .
     */
    public void setUcursosHashChangedCallback(
            UcursosHashChangedCallback ucursosHashChangedCallback
    ) {
        this.ucursosHashChangedCallback = ucursosHashChangedCallback;
    }

    /**
     * Establezco el UcursosUserAgent que se usará en cada request.
     *
     * @param ucursosUserAgent UcursosRequestAgent.
     */
    public void setUcursosUserAgent(
            UcursosRequestAgent ucursosUserAgent
    ) {
        this.ucursosUserAgent = ucursosUserAgent;
    }

    /**
     * Chequea el hash de U-cursos y dispara los cambios si el hash corresponde.
     *
     * @param ucursosHash .
     */
    public void checkHash(String ucursosHash) {

        UcursosHash.check(
                applicationContext,
                ucursosHash,
                ucursosHashChangedCallback
        );
    }

    /**
     * Obtiene las cookies necesarias para hacer requests a U-cursos.
     * Es bloqueante y debe ser ejecutada en un hilo secundario!
     *
     * @return Las cookies necesarias.
     */
    public String getCurrentCookiesAccessToken() {

        return UpasaporteAccountManagerHelper.getCurrentCookiesAccessToken(applicationContext);
    }

    /**
     * Obtiene las cookies necesarias para hacer requests a U-cursos.
     * Es bloqueante y debe ser ejecutada en un hilo secundario!
     *
     * @param CurrentAccessToken Access token actual. Cuando usemos las cookies en un pedido HTTP,
     *                           si éste sale 401 debemos avisarle a UcursosApi para que invalide el token,
     *                           cosa que nos deja en el estado inicial y le pedimos un token nuevo a la API
     *                           para reintentar nuestro request.
     * @return Las cookies necesarias.
     */
    public String blockingGetAccessToken(
            String CurrentAccessToken
    ) throws
            IOException,
            AuthenticatorException,
            OperationCanceledException,
            UpasaporteAccountNotPresentException,
            UpasaporteSecretTokenExpiredException,
            ImpossibleAndroidException {

        // Fails fast with a readable message instead of blocking on the account manager without a
        // network.
        if (!UcursosApiUtils.isNetworkConnected(applicationContext))
            throw new IOException(applicationContext.getResources().getString(R.string.api_error_no_network_connection));

        String accessToken;

        // Invalidating and fetching happen as one step under the lock; otherwise two threads
        // retrying a 401 could invalidate each other's fresh token.
        synchronized (blockingGetAccessTokenLock) {
            UpasaporteAccountManagerHelper.invalidateAccessToken(applicationContext, CurrentAccessToken);
            accessToken = UpasaporteAccountManagerHelper.blockingGetAccessToken(applicationContext);
        }

        return accessToken;
    }

    /**
     * Solicita al AccountManager el access-token de Upasaporte del usuario.
     *
     * @param callback           El callback al que se llamará cuando se complete la tarea.
     * @param CurrentAccessToken Access token actual. Cuando usemos las cookies en un pedido HTTP,
     *                           si éste sale 401 debemos avisarle a UcursosApi para que invalide el token,
     *                           cosa que nos deja en el estado inicial y le pedimos un token nuevo a la API
     *                           para reintentar nuestro request.
     */
    public void asyncGetAccessToken(
            UpasaporteAccessTokenCallback callback,
            String CurrentAccessToken
    ) {
        // Without a network the callback gets UcursosNoNetworkConnectionError and no token request
        // is started.
        if (!UcursosApiUtils.isNetworkConnected(applicationContext)) {
            if (callback != null)
                callback.onUpasaporteError(
                        new UcursosError(
                                applicationContext.getResources().getString(R.string.api_error_no_network_connection),
                                UcursosErrorCodes.UcursosNoNetworkConnectionError
                        )
                );
            return;
        }

        // The current token is invalidated first so the account manager issues a new one instead
        // of returning the cached one that was rejected.
        UpasaporteAccountManagerHelper.invalidateAccessToken(applicationContext, CurrentAccessToken);

        try {
            // An Activity lets the account manager start its interactive flow; with only the
            // application context it cannot.
            Activity current = activity == null ? null : activity.get();
            if (current != null) {
                UpasaporteAccountManagerHelper.asyncGetAccessToken(current, callback);

            } else {
                UpasaporteAccountManagerHelper.asyncGetAccessToken(applicationContext, callback);
            }
        } catch (UpasaporteAccountNotPresentException e) {
            if (callback != null)
                callback.onUpasaporteError(
                        new UcursosError(
                                applicationContext.getResources().getString(R.string.api_error_no_account),
                                UcursosErrorCodes.UpasaporteNoAccountError
                        )
                );
        } catch (ImpossibleAndroidException e) {}
    }

    /**
     * Obtiene el access_token desde las preferencias, si éste existe,
     * caso contrario ejecuta UpasaporteAccountManagerHelper.blockingGetAccessToken().
     * Se usa antes de hacer un pedido.
     *
     * @return Las cookies necesarias.
     */
    public String peekOrRenewAccessToken() throws
            IOException,
            NetworkErrorException,
            AuthenticatorException,
            OperationCanceledException,
            UpasaporteAccountNotPresentException,
            UpasaporteSecretTokenExpiredException,
            ImpossibleAndroidException {

        return UpasaporteAccountManagerHelper.peekOrRenewAccessToken(
                applicationContext,
                applicationVersionCode);
    }

    /**
     * Crea un objeto de tipo UcursosRequest para hacer un pedido POST.
     *
     * @param path       Ruta en la API a visitar.
     * @param parameters Parámetros del pedido.
     * @return Un objeto UcursosRequest.
     */
    public UcursosRequest makePostRequest(
            final String path,
            Map<String, String> parameters
    ) {

        // Requests are bound to the static instance, which is the same object as this one once
        // getInstance has run.
        return new UcursosRequest(
                UcursosApi.INSTANCE,
                path,
                parameters
        );
    }

    /**
     * Crea un objeto de tipo UcursosRequest para hacer un pedido que devuelve los headers.
     *
     * @param path       Ruta en U-cursos a visitar.
     * @return Un objeto UcursosRequest.
     */
    public UcursosRequest getHeadersRequest(
            final String path
    ) {

        return new UcursosRequest(
                UcursosApi.INSTANCE,
                path,
                null,
                true
        );
    }

    /**
     * Crea un objeto de tipo UcursosRequest para hacer un pedido GET.
     *
     * @param path       Ruta en U-cursos a visitar.
     * @return Un objeto UcursosRequest.
     */
    public UcursosRequest makeGetRequest(
            final String path
    ) {

        return new UcursosRequest(
                UcursosApi.INSTANCE,
                path
        );
    }

    /**
     * Hace un pedido a U-cursos usando las cookies generadas internamente.
     *
     * @param path       ruta de la API o URL completa.
     * @param parameters Parámetros del pedido.
     *                   Si es null, se usa GET.
     * @param callback   UcursosApiCallback.
     * @param asyncCall  Hace la llamada de forma asíncrona.
     * @param headersOnly Obtiene los headers.
     */
    void request(String path,
                 Map<String, String> parameters,
                 UcursosApiCallback callback,
                 boolean asyncCall,
                 boolean headersOnly
    ) {
        // Async callers are wrapped so their results are posted to the main thread. Allows 2
        // retries after a 401 before giving up.
        getTokenAndMakeRequest(
                path,
                parameters,
                asyncCall ? new AsyncUcursosApiCallback(
                        callback,
                        applicationContext.getMainLooper()
                ) : callback,
                2,
                asyncCall,
                null,
                headersOnly
        );
    }

    /**
     * Hace un pedido a U-cursos sin necesidad de estar autenticado.
     *
     * @param path       ruta de la API o URL completa.
     * @param parameters Parámetros del pedido.
     *                   Si es null, se usa GET.
     * @param callback   UcursosApiCallback.
     */
    void unauthRequest(String path,
                       Map<String, String> parameters,
                       UcursosApiCallback callback
    ) {

        // Uses an empty token with 0 retries, so a 401 here is reported straight away instead of
        // fetching a token.
        makeRequest(
                "",
                path,
                parameters,
                new AsyncUcursosApiCallback(
                        callback,
                        applicationContext.getMainLooper()
                ),
                0,
                true,
                false
        );
    }

    /**
     * Obtiene un access_token y con él hace el pedido.
     *
     * @param path       ruta de la API o URL completa.
     * @param parameters Parámetros del pedido.
     *                   Si es null, se usa GET.
     * @param callback   UcursosApiCallback.
     * @param retries    Número de reintentos. Se reintenta ante un error de autorización.
     * @param asyncCall  Hace la llamada de forma asíncrona.
     * @param token      Token pasado para reintentar el request tras invalidarlo.
     * @param headers    Obtiene los headers
     */
    private void getTokenAndMakeRequest(
            final String path,
            final Map<String, String> parameters,
            final UcursosApiCallback callback,
            final int retries,
            final boolean asyncCall,
            String token,
            final boolean headers
    ) {
        // Async path fetches the token via the account manager callback and issues the request
        // from there; the sync path blocks on the current thread.
        if (asyncCall) {
            asyncGetAccessToken(
                    new UpasaporteAccessTokenCallback() {
                        @Override
                        public void onUpasaporteAccessToken(String accessToken) {
                            UcursosApi.this.makeRequest(
                                    accessToken,
                                    path,
                                    parameters,
                                    callback,
                                    retries,
                                    true,
                                    headers
                            );
                        }

                        @Override
                        public void onUpasaporteError(UcursosError upasaporteError) {
                            if (callback != null) {
                                callback.onUcursosApiError(upasaporteError);
                            }
                        }
                    },
                    token
            );
        } else {

            String accessToken;
            try {
                // Passing the rejected token makes blockingGetAccessToken invalidate it before
                // fetching; on the first attempt it is null.
                accessToken = blockingGetAccessToken(token);
            } catch (OperationCanceledException e) {
                // Unlike the async path, the sync path calls the callback without a null check, so
                // blocking callers must pass a callback.
                callback.onUcursosApiError(
                        new UcursosError(
                                e.getMessage(),
                                UcursosErrorCodes.UcursosRequestError
                        )
                );
                return;
            } catch (UpasaporteAccountNotPresentException e) {
                callback.onUcursosApiError(
                        new UcursosError(
                                applicationContext.getResources().getString(R.string.api_error_no_account),
                                UcursosErrorCodes.UpasaporteNoAccountError
                        )
                );
                return;
            } catch (AuthenticatorException | IOException e) {
                callback.onUcursosApiError(
                        new UcursosError(
                                e.getMessage(),
                                UcursosErrorCodes.UpasaporteAuthenticatorError
                        )
                );
                return;
            } catch (UpasaporteSecretTokenExpiredException u) {
                callback.onUcursosApiError(
                        new UcursosError(
                                u.getMessage(),
                                UcursosErrorCodes.UpasaporteSecretTokenExpired
                        )
                );
                return;
            } catch (ImpossibleAndroidException e) {
                // ImpossibleAndroidException ends the request silently; the callback gets neither
                // an error nor post-execution.
                return;
            }

            makeRequest(
                    accessToken,
                    path,
                    parameters,
                    callback,
                    retries,
                    false,
                    headers
            );
        }
    }

    /**
     * Hace un pedido a U-cursos usando un access_token específico.
     *
     * @param accessToken Access token para U-cursos.
     * @param path        ruta de la API o URL completa.
     * @param parameters  Parámetros del pedido.
     *                    Si es null, se usa GET.
     * @param callback    UcursosApiCallback.
     * @param retries     Número de reintentos. Se reintenta ante un error de autorización.
     * @param asyncCall   Hace la llamada de forma asíncrona.
     * @param headers     Obtiene los headers
     */
    private void makeRequest(
            final String accessToken,
            final String path,
            final Map<String, String> parameters,
            final UcursosApiCallback callback,
            final int retries,
            final boolean asyncCall,
            final boolean headers
    ) {

        String url = path;
        // Full U-cursos URLs are used as given; anything else is taken as a path under the API,
        // e.g. "/usuario" becomes BASE_URL + "api/0/usuario".
        if (!url.startsWith(BASE_URL))
            url = BASE_URL + API_URL + path;

        Request.Builder builder = new Request.Builder()
                .url(url);

        if (ucursosUserAgent != null) {

            builder = builder.header(
                    "User-Agent",
                    ucursosUserAgent.getString(applicationContext)
            );
        }

        // A non-null map makes the request a form-encoded POST, even if the map is empty; null
        // means GET.
        if (parameters != null) {

            FormEncodingBuilder formBuilder = new FormEncodingBuilder();
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                // Entries with a null value are reported and left out of the form so the rest of
                // the request still goes through.
                if (parameter.getValue() == null) {
                    CrashUtilities.report(
                            new NullPointerException(),
                            parameter.getKey().getBytes()
                    );
                } else {
                    formBuilder.add(
                            parameter.getKey(),
                            parameter.getValue()
                    );
                }
            }

            builder = builder.post(formBuilder.build());
        } else {
            builder = builder.get();
        }

        // The session travels as the PHPSESSID cookie; theme is "dark" only when the device is in
        // night mode, otherwise empty.
        builder = builder.header(
                "Cookie",
                "m=2;" +
                        "PHPSESSID=" + accessToken + ";" +
                        "theme=" + (
                        (applicationContext.getResources().getConfiguration().uiMode &
                                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ?
                                "dark" : ""
                )
        );

        // Skips any HTTP cache so every call goes to the server and its U-Hash header is always
        // read.
        builder.cacheControl(CacheControl.FORCE_NETWORK);

        final Request request = builder.build();

        com.squareup.okhttp.Callback callbackOkHttp = new com.squareup.okhttp.Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Every successful response passes its U-Hash header to the hash check, which
                    // may fire the hash-changed callback.
                    UcursosHash.check(
                            applicationContext,
                            response.header("U-Hash"),
                            ucursosHashChangedCallback
                    );

                    // In headers mode the response headers are returned as a JSON object of name
                    // to value; a repeated header name keeps only its last value.
                    if (headers) {
                        Headers headers = response.headers();
                        Map<String, String> map = new HashMap<>();
                        for (int i = 0; i < headers.size(); i++) {
                            map.put(headers.name(i), headers.value(i));
                        }
                        JSONObject json = new JSONObject(map);
                        if (callback != null) {
                            response.body().close();
                            callback.onUcursosApiSuccess(json.toString().getBytes());
                            callback.onUcursosApiPostExecution();
                            // The return only happens when there is a callback; without one,
                            // execution falls through and reads the body.
                            return;
                        }
                    }

                    byte[] responseBody;
                    try {
                        responseBody = response.body().bytes();
                    } catch (IOException e) {
                        if (callback != null) {
                            callback.onUcursosApiError(
                                    new UcursosError(
                                            applicationContext.getResources().getString(R.string.api_error_invalid_server_response),
                                            UcursosErrorCodes.UcursosRequestError
                                    )
                            );
                            callback.onUcursosApiPostExecution();
                        }
                        return;
                    }

                    if (callback != null) {
                        callback.onUcursosApiSuccess(responseBody);
                        callback.onUcursosApiPostExecution();
                    }
                } else {
                    // Only 401 triggers a retry, which invalidates this token and gets a new one;
                    // other error codes are reported once.
                    if (String.valueOf(response.code()).equals("401")) {
                        response.body().close();
                        if (retries > 0) {
                            // The retry keeps the headers mode of the request.
                            UcursosApi.this.getTokenAndMakeRequest(
                                    path,
                                    parameters,
                                    callback,
                                    retries - 1,
                                    asyncCall,
                                    accessToken,
                                    headers
                            );
                        } else {
                            // With no retries left the token is still invalidated so the next
                            // request does not reuse it.
                            UpasaporteAccountManagerHelper
                                    .invalidateAccessToken(
                                            applicationContext,
                                            accessToken
                                    );
                            if (callback != null) {
                                callback.onUcursosApiError(
                                        new UcursosError(
                                                applicationContext.getResources()
                                                        .getString(R.string.api_error_invalid_tokens),
                                                UcursosErrorCodes.UpasaporteSecretTokenExpired
                                        )
                                );
                                callback.onUcursosApiPostExecution();
                            }
                        }
                    } else {

                        // The error body is best effort; if reading it fails the error carries an
                        // empty server response.
                        String responseBody = "";
                        try {

                            responseBody = response.body().string();
                        } catch (IOException ignore) {
                        }

                        String errorMessage = String.format(
                                Locale.getDefault(),
                                "%s: %d",
                                applicationContext.getResources().getString(R.string.api_error_server_error),
                                response.code()
                        );

                        if (callback != null) {
                            callback.onUcursosApiError(
                                    new UcursosError(
                                            errorMessage,
                                            responseBody,
                                            UcursosErrorCodes.UcursosRequestError
                                    )
                            );
                            callback.onUcursosApiPostExecution();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                if (callback != null) {
                    callback.onUcursosApiError(
                            new UcursosError(
                                    String.format(
                                            "URL %s: %s",
                                            request.urlString(),
                                            e.getMessage()
                                    ),
                                    UcursosErrorCodes.UcursosRequestError
                            )
                    );
                    callback.onUcursosApiPostExecution();
                }
            }
        };


        Call c = httpClient.newCall(request);

        if (asyncCall) {
            c.enqueue(callbackOkHttp);
        } else {
            try {
                Response response = c.execute();
                // The blocking path sends the response or failure through the same callback, so
                // sync and async callers get identical results.
                callbackOkHttp.onResponse(response);
            } catch (IOException e) {
                callbackOkHttp.onFailure(request, e);
            }
        }
    }

    /**
     * Provides async call.
     */
    private class AsyncUcursosApiCallback implements UcursosApiCallback {

        /**
         * The wrapped callback runs on the given looper; the caller passes the main looper.
         */
        UcursosApiCallback callback;
        Looper looper;

        public AsyncUcursosApiCallback(UcursosApiCallback callback, Looper looper) {
            this.callback = callback;
            this.looper = looper;
        }

        @Override
        public void onUcursosApiSuccess(final byte[] resource) {

            if (callback == null)
                return;

            // Results are posted to the looper so UI code in the callback runs on that thread, not
            // the OkHttp worker.
            Handler h = new Handler(looper);
            h.post(new Runnable() {
                @Override
                public void run() {
                    callback.onUcursosApiSuccess(resource);
                    // Post-execution is called here together with the result, right after it on
                    // the same thread.
                    callback.onUcursosApiPostExecution();
                }
            });
        }

        @Override
        public void onUcursosApiError(final UcursosError ucursosError) {

            if (callback == null)
                return;

            Handler h = new Handler(looper);
            h.post(new Runnable() {
                @Override
                public void run() {
                    callback.onUcursosApiError(ucursosError);
                    callback.onUcursosApiPostExecution();
                }
            });
        }

        /**
         * Left empty because each posted runnable already calls the wrapped callback's
         * post-execution; forwarding this too would call it twice.
         */
        @Override
        public void onUcursosApiPostExecution() {
        }
    }
}
