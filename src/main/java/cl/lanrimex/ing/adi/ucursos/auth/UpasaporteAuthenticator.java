package cl.lanrimex.ing.adi.ucursos.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UpasaporteAccountManagerHelper;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;

import java.io.IOException;

/**
 * Authenticator de las cuentas cl.lanrimex.ing.adi.ucursos.account.
 * Agregar una cuenta abre la pantalla de inicio de sesión; el access token se renueva con el secret
 * token guardado como contraseña de la cuenta, y si éste expiró se pide iniciar sesión otra vez.
 */
public class UpasaporteAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public UpasaporteAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // No account is created here; the caller gets the sign-in intent, and the account is added
        // when that screen succeeds.
        return signInBundle(response);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        String accessToken;
        try {
            accessToken = UcursosApi.getInstance(context).peekOrRenewAccessToken();
        } catch (UpasaporteSecretTokenExpiredException e) {
            // La cuenta ya no sirve (su secret token se borró): se quita, para que el nuevo inicio de
            // sesión pueda agregarla otra vez.
            UpasaporteAccountManagerHelper.removeAccount(context);
            // Instead of a token, the caller gets the sign-in intent and must launch it to get a
            // new account.
            return signInBundle(response);
        } catch (IOException e) {
            // Network failures are reported as NetworkErrorException rather than as a bad request.
            throw new NetworkErrorException(e);
        } catch (AuthenticatorException | OperationCanceledException
                | UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            // Every other failure ends the request with ERROR_CODE_BAD_REQUEST and the exception's
            // text as the message.
            Bundle error = new Bundle();
            error.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_REQUEST);
            error.putString(AccountManager.KEY_ERROR_MESSAGE, e.toString());
            return error;
        }

        Bundle result = new Bundle();
        // The success bundle names the account as well as carrying the token.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No features are supported, so any requested feature is reported as absent.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * @return Bundle con el intent de la pantalla de inicio de sesión, que entrega su resultado a response.
     */
    private Bundle signInBundle(AccountAuthenticatorResponse response) {
        Intent intent = UPasaporteAuthenticatorActivity.getNewActivityIntent(context);
        // The response travels in the intent so that the activity's finish() can answer it with
        // the result or a cancellation.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
