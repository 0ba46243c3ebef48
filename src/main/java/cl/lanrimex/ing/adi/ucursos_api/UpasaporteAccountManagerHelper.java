package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clase con métodos para realizar operaciones en las cuentas de u-pasaporte. Esto incluye el
 * agregado, retorno y eliminación de las mismas.
 *
 * @see android.accounts.Account
 * @see android.accounts.AccountManager
 */
public class UpasaporteAccountManagerHelper {

    /**
     * The same string is both the account type and the auth token type, so every lookup, peek, set
     * and invalidate below must use this one value.
     */
    private static final String KEY_ACCOUNT_TYPE = "cl.lanrimex.ing.adi.ucursos.account";
    private static final String COOKIES_URL = "https://www.u-cursos.cl";
    private static final String OLD_COOKIES_URL = "https://ucursos.lanrimex.cl";

    /**
     * Agrega una cuenta a la aplicación.
     * Agrega la cuenta a AccountManager, y además le fija la clave secreta y token de acceso
     * obtenidos del upasaporte.
     *
     * @param context      Contexto de la aplicación.
     * @param username     Nombre de usuario de u-pasaporte.
     * @param secretToken  SecretToken obtenido del upasaporte.
     * @param accessToken  AccessToken obtenido del upasaporte.
     * @return Cuenta agregada, o null si hubo algún error en el proceso, como si la cuenta
     *  ya existía.
     */
    static Account addAccount(Context context, String username, String secretToken, String accessToken) {
        Log.i("U-Pasaporte", KEY_ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(context.getApplicationContext());
        Account userAccount = new Account(username, KEY_ACCOUNT_TYPE);
        // The secret token is stored as the account password; false here means the system refused
        // the add, for example because an account with this name and type already exists.
        boolean isAdded = am.addAccountExplicitly(userAccount, secretToken, null);

        if (!isAdded) {
            // Only API 25 gets the retry path; every other version gives up and reports null to
            // the caller.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                // En API 25 se intenta eliminar y volver a agregar la cuenta, o bien agregarla con otro nombre
                isAdded = am.removeAccountExplicitly(userAccount)
                        && am.addAccountExplicitly(userAccount, secretToken, null);
                if (!isAdded) {
                    // Fallback name appends five characters of a random UUID, giving a form like
                    // "name-1a2b3", so the add no longer collides with the existing account name.
                    userAccount = new Account(
                            username + "-" + UUID.randomUUID().toString().substring(0, 5),
                            KEY_ACCOUNT_TYPE
                    );
                    isAdded = am.addAccountExplicitly(userAccount, secretToken, null);
                    if (!isAdded) {
                        FirebaseCrashlytics.getInstance().log("No se pudo agregar la cuenta al accountManager");
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Account Manager Error " + Build.VERSION.SDK_INT));
                        return null;
                    }
                }
            } else {
                FirebaseCrashlytics.getInstance().log("No se pudo agregar la cuenta al accountManager (version distinta a API 25)");
                FirebaseCrashlytics.getInstance().recordException(new Exception("Account Manager Error"));
                return null;
            }
        }
        // Set again even after a successful add, so the password and token are written to
        // whichever account object was finally added, including the renamed one.
        am.setPassword(userAccount, secretToken);
        am.setAuthToken(userAccount, KEY_ACCOUNT_TYPE, accessToken);

        return userAccount;

    }

    /**
     * Obtiene el resultado del authenticator activity.
     *
     * @param username    Nombre de usuario de u-pasaporte.
     * @param accessToken AccessToken obtenido del upasaporte.
     * @return Intent de resultado.
     */
    static Intent getAuthenticatorResultOkIntent(String username, String accessToken) {
        Intent result = new Intent();
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, KEY_ACCOUNT_TYPE);
        result.putExtra(AccountManager.KEY_AUTHTOKEN, accessToken);
        return result;
    }

    /**
     * @param ctx Contexto de la aplicación.
     * @return Número de cuentas de u-pasaporte agregadas al sistema.
     * @throws SecurityException Si es que no se tienen permisos de obtener cuentas.
     */
    static int getAccountsCount(Context ctx) throws SecurityException {
        AccountManager am = AccountManager.get(ctx.getApplicationContext());
        final Account[] accountList = am.getAccountsByType(KEY_ACCOUNT_TYPE);

        return accountList.length;
    }

    /**
     * Obtiene la cuenta desde el administrador.
     *
     * @param ctx Contexto de la aplicación.
     * @return Cuenta de usuario si es que existe.
     * @throws UpasaporteAccountNotPresentException si no hay cuentas agregadas al dispositivo.
     */
    static Account getAccount(Context ctx) throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        AccountManager am = AccountManager.get(ctx.getApplicationContext());
        return getAccount(am);
    }

    /**
     * Elimina la cuenta de u-pasaporte del sistema, si existe.
     *
     * @param context Contexto de la aplicación.
     */
    @SuppressWarnings("deprecation")
    static public void removeAccount(Context context) {
        AccountManager am = AccountManager.get(context.getApplicationContext());
        try {
            Account account = getAccount(am);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The four-argument form needs LOLLIPOP_MR1; older devices fall back to the
                // deprecated three-argument call. Both run asynchronously with no callback, so
                // removal may not be finished when this returns.
                am.removeAccount(account, null, null, null);
            } else {
                am.removeAccount(account, null, null);
            }
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException ignored) {
        }
    }

    /**
     * Obtiene el AccessToken desde el AccountManager de forma sincrona.
     * Si se necesita el AccessToken y se tiene acceso a la red, se debe usar preferiblemente
     * la versión asíncrona.
     *
     * @param ctx      Contexto de la aplicación.
     * @return Access Token obtenido.
     * @throws android.accounts.OperationCanceledException    si se cancela esta operación.
     * @throws IOException                                    si alguna operación de I/O falla.
     * @throws android.accounts.AuthenticatorException        si la autenticación resulta no existosa.
     * @throws UpasaporteAccountNotPresentException si no existe una cuenta asociada.
     */
    static String blockingGetAccessToken(final Context ctx)
            throws IOException, AuthenticatorException, OperationCanceledException, UpasaporteAccountNotPresentException,
            ImpossibleAndroidException {
        // call AccountManagerFuture's getResult which 
        // is blocked until the previous operation is finished
        AccountManager am = AccountManager.get(ctx.getApplicationContext());

        Account account = getAccount(am);
        // getResult blocks the calling thread until the authenticator answers, so this must not
        // run on the main thread. notifyAuthFailure is false, so no notification is posted on
        // failure.
        Bundle result = am.getAuthToken(account,
                KEY_ACCOUNT_TYPE,
                null,
                false,
                null,
                null).getResult();
        if (result == null) {
            return null;
        } else {
            return result.getString(AccountManager.KEY_AUTHTOKEN);
        }
    }

    /**
     * Ve el Access Token en el AccountManger, o bién solicita u-pasaporte por un nuevo token.
     * En caso de que solicite un nuevo token, el secret token nuevo se persiste en AccountManager.
     * El token se agrega también a las cookies. La solicitud bloquea la UI.
     *
     * @param context Contexto de la aplicación.
     * @param currentVersion Versión actual de la aplicación.
     * @return Access token si se obtuvo uno válido sin error.
     * @throws IOException                                 si no se obtuvo una respuesta válida del upasaporte.
     * @throws android.accounts.NetworkErrorException      si hubo algún otro tipo de error en la
     *  recuperación del token.
     * @throws UpasaporteSecretTokenExpiredException       si el secret token no existe o ya no es válido.
     */
    static String peekOrRenewAccessToken(Context context, int currentVersion)
            throws IOException, OperationCanceledException, NetworkErrorException,
            UpasaporteAccountNotPresentException, UpasaporteSecretTokenExpiredException,
            ImpossibleAndroidException {
        AccountManager am = AccountManager.get(context.getApplicationContext());
        Account account = getAccount(am);
        // peekAuthToken only reads the cached token and never contacts the authenticator; null or
        // empty means it was never set or was invalidated.
        String accessToken = am.peekAuthToken(account, KEY_ACCOUNT_TYPE);

        // Si está vacío el access token
        if (TextUtils.isEmpty(accessToken)) {
            // Se toma el password del accounmanager
            String secretToken = am.getPassword(account);

            UpasaporteCredentials credentials;
            // With no stored secret token there is nothing to renew with, so the caller must log
            // in again.
            if (TextUtils.isEmpty(secretToken)) {
                throw new UpasaporteSecretTokenExpiredException();
            }

            try {
                // Se renuevan los tokens usando okHttp
                credentials = UpasaporteAuth.renewTokens(
                        context, currentVersion, secretToken);
            } catch (UpasaporteSecretTokenExpiredException e) {
                // el secret token expiró, entonces hay que borrarlo
                am.clearPassword(account);
                throw e;
            }

            // refresh
            am.setPassword(account, credentials.getSecretToken());
            accessToken = credentials.getAccessToken();
            am.setAuthToken(account, KEY_ACCOUNT_TYPE, accessToken);

        }
        // Runs for both the cached and the renewed token, keeping the WebView session aligned with
        // the token returned.
        setTokenAsCookie(context, accessToken);
        return accessToken;
    }

    /**
     * Obtiene un nuevo token, de forma asíncrona, y luego ejecuta la llamada de regreso.
     * @param ctx Contexto de la aplicación.
     * @param callbackObject Llamada de regreso que se ejecuta al final de la obtención del token.
     * @throws UpasaporteAccountNotPresentException si no se pudo encontrar la cuenta de u-pasaporte.
     */
    static void asyncGetAccessToken(Context ctx, UpasaporteAccessTokenCallback callbackObject)
            throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        Context applicationContext = ctx.getApplicationContext();

        AccountManager am = AccountManager.get(applicationContext);
        Account account = getAccount(am);

        // build the callback
        GetAuthTokenAccountManagerCallback cb =
                new GetAuthTokenAccountManagerCallback(applicationContext, callbackObject);
        am.getAuthToken(account,
                KEY_ACCOUNT_TYPE,
                null,
                false,
                cb,
                null);
    }

    /**
     * Obtiene un nuevo token, de forma asíncrona, y luego ejecuta la llamada de regreso.
     *
     * @param activity        Activity desde la que se llama esta operación.
     * @param callbackObject Llamada de regreso que se ejecuta al final de la obtención del token.
     * @throws UpasaporteAccountNotPresentException si no se pudo encontrar la cuenta de u-pasaporte.
     */
    static void asyncGetAccessToken(Activity activity, UpasaporteAccessTokenCallback callbackObject)
            throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        Context appContext = activity.getApplicationContext();
        AccountManager am = AccountManager.get(appContext);
        Account account = getAccount(am);
        GetAuthTokenAccountManagerCallback cb = new GetAuthTokenAccountManagerCallback(
                appContext, callbackObject);
        // Passing the activity lets the authenticator launch its own UI for user input, unlike the
        // Context overload.
        am.getAuthToken(account, KEY_ACCOUNT_TYPE, null, activity, cb, null);
    }

    /**
     * Incalida el access token.
     * Esto fuerza a renovar el access token la próxima vez que se necesite.
     *
     * @param ctx         Contexto de la aplicación.
     * @param accessToken Access token de u-pasaporte a invalidar.
     */
    static void invalidateAccessToken(Context ctx, String accessToken) {
        // AccountManager expects a non-empty token to invalidate, so empty input is a no-op.
        if (TextUtils.isEmpty(accessToken)) return;

        AccountManager am = AccountManager.get(ctx.getApplicationContext());
        am.invalidateAuthToken(KEY_ACCOUNT_TYPE, accessToken);
    }

    /**
     * Asigna el access token a las cookies de u-cursos.
     * En particular, se usan las claves de PHPSESSID y m
     *
     * @param context     Contexto de la aplicación.
     * @param accessToken Access token a asignar
     */
    static void setTokenAsCookie(Context context, String accessToken) {
        if (TextUtils.isEmpty(accessToken))
            return;

        // Class-level lock shared with getCurrentCookiesAccessToken so reads never see a
        // half-written set of cookies.
        synchronized (UpasaporteAccountManagerHelper.class) {

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Each host needs its own cookie pair; the session cookie carries the access token and
            // m is fixed at 2.
            cookieManager.setCookie(COOKIES_URL, "PHPSESSID=" + accessToken);
            cookieManager.setCookie(COOKIES_URL, "m=2");
            cookieManager.setCookie(OLD_COOKIES_URL, "PHPSESSID=" + accessToken);
            cookieManager.setCookie(OLD_COOKIES_URL, "m=2");
            cookieManager.setAcceptCookie(true);

            // flush persists the cookies to disk so they survive a process restart.
            cookieManager.flush();
        }
    }

    /**
     * Obtiene el access token actual de las cookies.
     *
     * @param context Contexto de la aplicación.
     * @return Access token si es que existe en las cookies, y null en el caso contrario.
     */
    static String getCurrentCookiesAccessToken(Context context) {
        synchronized (UpasaporteAccountManagerHelper.class) {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookiesString = cookieManager.getCookie(COOKIES_URL);
            if (TextUtils.isEmpty(cookiesString)) return null;
            // The value runs up to the next semicolon or the end of the string.
            String pattern = "PHPSESSID=([^;]+)";
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(cookiesString);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return null;
        }
    }

    /**
     * @param am AccountManager
     * @return Cuenta de usuario
     * @throws UpasaporteAccountNotPresentException si no se tiene al menos una cuenta de u-pasaporte agregada.
     * @throws SecurityException                    si no se tienen permisos de obtener cuentas desde el dispositivo.
     */
    private static Account getAccount(AccountManager am) throws UpasaporteAccountNotPresentException,
            SecurityException, ImpossibleAndroidException {
        Account account[] = null;
        try {
            account = am.getAccountsByType(KEY_ACCOUNT_TYPE);
        } catch (Exception e) {
            throw new ImpossibleAndroidException();
        }

        if (account == null || account.length <= 0) {
            throw new UpasaporteAccountNotPresentException();
        }
        // With several accounts of this type only the first is used; which one that is depends on
        // the order AccountManager returns.
        return account[0];

    }

    /**
     * Clase interna para manejar el callback del acquireToken
     */
    private static class GetAuthTokenAccountManagerCallback implements AccountManagerCallback<Bundle> {

        private UpasaporteAccessTokenCallback callback;
        private Context context;

        public GetAuthTokenAccountManagerCallback(Context context, UpasaporteAccessTokenCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // getResult is called from the callback, so it does not block; any failure of
                // getAuthToken comes out here as one of the caught exceptions.
                String accessToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                setTokenAsCookie(context, accessToken);
                if (callback != null)
                    callback.onUpasaporteAccessToken(accessToken);
            } catch (IOException | OperationCanceledException e) {
                // callback - OnError
                if (callback != null) {
                    // A network failure keeps the account and the push key: the callback is told
                    // that there is no connection.
                    if (e instanceof IOException) {
                        callback.onUpasaporteError(new UcursosError(
                                context.getString(R.string.api_error_no_network_connection),
                                UcursosErrorCodes.UcursosNoNetworkConnectionError));
                    } else {
                        callback.onUpasaporteError(new UcursosError(
                                context.getString(R.string.error_no_request),
                                UcursosErrorCodes.UpasaporteAuthenticatorError));
                    }
                }
            } catch (AuthenticatorException e) {
                // Unlike the other branches, the error message comes from the exception itself and
                // may be null.
                if (callback != null) {
                    callback.onUpasaporteError(new UcursosError(
                            e.getMessage(),
                            UcursosErrorCodes.UpasaporteAuthenticatorError));
                }
            }

        }
    }
}
