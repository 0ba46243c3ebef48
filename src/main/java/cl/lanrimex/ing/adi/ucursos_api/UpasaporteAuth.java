package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordAbstract;
import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordActivity;
import cl.lanrimex.ing.adi.ucursos.auth.SendMailActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para realizar operaciones *auth* con u-pasaporte.
 * Esto incluye la autenticación y la renovación de tokens.
 */
class UpasaporteAuth {

    private static final String URL = "https://www.u-cursos.cl/upasaporte/api";
    private static final String CHP_URL = "https://www.u-cursos.cl/upasaporte/reset";

    /**
     * One shared client for every request so connections and threads are reused.
     */
    private static OkHttpClient httpClient = new OkHttpClient();

    /**
     * Inicia sesión mediante u-pasaporte.
     * Siguiendo los parámetros del servicio, se agrega la cuenta de usuario al AccountManager
     * tras realizar el login en u-pasaporte. Este método utiliza OkHttp para realizar la solicitud.
     *
     * @param context    Contexto de la aplicación.
     * @param username   Nombre de usuario de u-pasaporte.
     * @param password   Contraseña del usuario.
     * @param appVersion Versión actual de la aplicación.
     * @param callback   Clase de callback que se ejecuta al finalizar esta operación.
     */
    static void asyncLogin(final Context context, final String username, final String password, int appVersion, final UpasaporteAccessTokenCallback callback) {

        RequestBody body = new FormEncodingBuilder()
                .add("servicio", "ucursos_movil")
                .add("username", username)
                .add("password", password)
                .add("recordar", "1")
                .add("extras[os]", "android")
                .add("extras[v]", "" + appVersion)
                .build();

        Request request = createRequest(context, body, URL);

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // OkHttp calls this from a background thread, so callbacks must not touch views
                // directly.
                callback.onUpasaporteError(new UcursosError(
                        context.getResources().getString(R.string.api_error_connection),
                        UcursosErrorCodes.UpasaporteRequestError));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    UpasaporteCredentials credentials = null;
                    try {
                        credentials = parseCredentials(response);
                    } catch (UpasaporteSecretTokenExpiredException e) {
                        callback.onUpasaporteError(new UcursosError(
                                context.getResources().getString(R.string.api_error_secret_token_expired),
                                UcursosErrorCodes.UpasaporteSecretTokenExpired));
                        return;
                    } catch (IOException | NetworkErrorException e) {
                        callback.onUpasaporteError(new UcursosError(
                                context.getResources().getString(R.string.api_error_server_error),
                                UcursosErrorCodes.UpasaporteRequestError));
                        return;
                    }

                    // The server may answer 200 with empty fields; that must not create an account
                    // with no usable tokens.
                    if (credentials == null || !credentials.areValid()) {
                        callback.onUpasaporteError(new UcursosError(
                                context.getResources().getString(R.string.api_error_invalid_tokens),
                                UcursosErrorCodes.UpasaporteAccessTokenInvalid));
                        return;
                    }

                    Account account = UpasaporteAccountManagerHelper.addAccount(context, username,
                            credentials.getSecretToken(), credentials.getAccessToken());
                    if (account == null) {
                        callback.onUpasaporteError(new UcursosError(
                                context.getResources().getString(R.string.api_error_android_account_error),
                                UcursosErrorCodes.UpasaporteAuthenticatorError));
                        return;
                    }
                    SharedPreferences.Editor prefsEditor = PreferenceManager
                            .getDefaultSharedPreferences(context).edit();
                    // Saved as epoch milliseconds, the same key renewTokens writes, so it marks
                    // the last time tokens were obtained.
                    prefsEditor.putLong("lastRenewal", new Date().getTime()).apply();
                    callback.onUpasaporteAccessToken(credentials.getAccessToken());

                } else {
                    try {
                        // Error bodies are expected as JSON with a message under m; anything else
                        // falls back to the generic server error.
                        JSONObject jsonResponse = new JSONObject(response.body().string());
                        callback.onUpasaporteError(new UcursosError(
                                jsonResponse.getString("m"),
                                UcursosErrorCodes.UpasaporteRequestError));
                    } catch (Exception e) {
                        callback.onUpasaporteError(new UcursosError(
                                context.getResources().getString(R.string.api_error_server_error),
                                UcursosErrorCodes.UpasaporteRequestError));
                    }
                }
            }
        });
    }

    /**
     * Solicita a u-pasaporte el cambio de clave del usuario.
     */
    static void asyncChangePassword(final Context context, final String username, final String oldPassword, String newPassword, String repeatPassword, ChangePasswordActivity callback) {
        RequestBody body = new FormEncodingBuilder()
                .add("servicio", "ucursos_movil")
                .add("_accion", "reset")
                .add("pass", oldPassword)
                .add("username", username)
                .add("password", newPassword)
                .add("password2", repeatPassword)
                .build();
        asyncChangePasswordRequest(context, body, callback);
    }

    static void asyncSendMail(final Context context, String username, SendMailActivity callback) {
        RequestBody body = new FormEncodingBuilder()
                .add("servicio", "ucursos_movil")
                .add("_accion", "send")
                .add("username", username)
                .build();
        asyncChangePasswordRequest(context, body, callback);
    }

    static private void asyncChangePasswordRequest(final Context context, RequestBody body, ChangePasswordAbstract callback) {
        Request request = createRequest(context, body, CHP_URL);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onError(context.getResources().getString(R.string.api_error_connection));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // The body is read before the status is checked because both the success and
                    // error messages come from its m field; a body that is not JSON ends in the
                    // generic error.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    if (!response.isSuccessful()) {
                        callback.onError(jsonResponse.getString("m"));
                        return;
                    }
                    callback.onSuccess(jsonResponse.getString("m"));
                } catch (Exception e) {
                    callback.onError(context.getResources().getString(R.string.api_error_server_error));
                }
            }

        });
    }

    /**
     * Pide solicitud de renovación de tokens a u-pasaporte
     *
     * @param context     Contexto de la aplicación, usado para el User-Agent y las preferencias.
     * @param appVersion  version actual de la app del usuario
     * @param secretToken STE Ticket para pedir cambiar de accessToken
     * @return Nuevos accessToken(para asociar a la cookie de PHPSESSID) y
     * newSecretToken(el cual reemplazará al secretToken anterior)
     * @throws IOException                              si no se obtuvo una respuesta válida del upasaporte.
     * @throws NetworkErrorException                    si hubo algún otro tipo de error en la recuperación del token.
     * @throws UpasaporteSecretTokenExpiredException if the secret token in the response is expired
     */
    static UpasaporteCredentials renewTokens(Context context, int appVersion, String secretToken)
            throws IOException, UpasaporteSecretTokenExpiredException, NetworkErrorException {

        RequestBody body = new FormEncodingBuilder()
                .add("servicio", "ucursos_movil")
                .add("sc", secretToken)
                .add("extras[os]", "android")
                .add("extras[v]", "" + appVersion)
                .build();

        Request request = createRequest(context, body, URL);
        SharedPreferences.Editor prefsEditor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // The timestamp is written before the request, so it is updated even when the renewal
        // fails.
        prefsEditor.putLong("lastRenewal", new Date().getTime()).apply();
        // execute is synchronous, so this method blocks its thread for the whole network call.
        return parseCredentials(httpClient.newCall(request).execute());
    }

    /**
     * Extrae la respuesta en formato json con lo que Upasaporte nos respondió,
     * para separar las secretToken(STE en el código)y el AccessToken con el cual
     * se tiene que autenicar las cookies
     *
     * @param response respuesta http obtenida por okhttp.execute([Request])
     * @return Devuelve objeto tipo UpasaporteCredentials
     * @throws IOException                           si la respuesta exitosa no es un json válido.
     * @throws NetworkErrorException                 si la respuesta no es exitosa ni un 403.
     * @throws UpasaporteSecretTokenExpiredException si la respuesta es un 403.
     */
    private static UpasaporteCredentials parseCredentials(Response response)
            throws IOException, NetworkErrorException, UpasaporteSecretTokenExpiredException {

        if (response.isSuccessful()) {
            try {
                JSONObject loginJson = new JSONObject(response.body().string());
                String newSecretToken = loginJson.getString("sc");
                String accessToken = loginJson.getString("token");
                return new UpasaporteCredentials(newSecretToken, accessToken);
            } catch (JSONException e) {
                throw new IOException();
            }
        } else if (String.valueOf(response.code()).equals("403")) {
            throw new UpasaporteSecretTokenExpiredException(response.body().string());
        } else {
            response.body().close();
            throw new NetworkErrorException();
        }
    }

    /**
     * Crea una Request para comunicarse con el API de u-pasaporte.
     * Agrega un User-Agent genérico de aplicación.
     */
    private static Request createRequest(Context context, RequestBody body, String url) {
        return new Request.Builder()
                .url(url)
                .post(body)
                .header("User-Agent", ApplicationUtilities.getUserAgentApi(context))
                .build();
    }

}
