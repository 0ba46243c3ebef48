package cl.lanrimex.ing.adi.ucursos.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.MessageUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

/**
 * Pantalla de inicio de sesión con el servicio de ingreso.
 * La abre ApplicationUtilities.secureActivity cuando no hay cuenta, y el AccountManager (a través de
 * UpasaporteAuthenticator) al agregar una cuenta o cuando el secret token expiró; en ese caso trae en
 * sus extras la AccountAuthenticatorResponse a la que se entrega el resultado.
 */
public class UPasaporteAuthenticatorActivity extends AppCompatActivity implements UpasaporteAccessTokenCallback {

    private AccountAuthenticatorResponse authenticatorResponse;
    private Bundle authenticatorResult;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button signInButton;
    private String username;

    public static Intent getNewActivityIntent(Context context) {
        return new Intent(context, UPasaporteAuthenticatorActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upasaporte_authenticator);

        // Present only when the AccountManager opened this screen; onRequestContinued tells the
        // waiting caller that the request goes on in this activity.
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            authenticatorResponse.onRequestContinued();
        }

        usernameEditText = (EditText) findViewById(R.id.login_username);
        passwordEditText = (EditText) findViewById(R.id.login_password);
        signInButton = (Button) findViewById(R.id.login_sign_in);

        // El último usuario que inició sesión queda escrito para la próxima vez.
        String lastUsername = ApplicationUtilities.getLastAccountUsername(this);
        if (lastUsername != null) {
            usernameEditText.setText(lastUsername);
        }

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.login_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ChangePasswordActivity.getNewActivityIntent(UPasaporteAuthenticatorActivity.this));
            }
        });
        findViewById(R.id.login_send_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SendMailActivity.getNewActivityIntent(UPasaporteAuthenticatorActivity.this));
            }
        });
    }

    /**
     * Pide el token al servicio de ingreso; un campo vacío se rechaza antes de hacer el pedido.
     */
    private void signIn() {
        String typedUsername = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if (TextUtils.isEmpty(typedUsername) || TextUtils.isEmpty(password)) {
            MessageUtilities.Toast(this, R.string.login_empty_fields);
            return;
        }
        // Kept before the request so the success callback uses the name that was sent, even if the
        // field is edited while the request is pending.
        username = typedUsername;
        // Disabled until onUpasaporteError enables it again, so a second tap cannot start a second
        // login.
        signInButton.setEnabled(false);
        // Application context: the singleton must not keep this screen, which finishes right after.
        UcursosApi.getInstance(getApplicationContext()).asyncLogin(username, password, this);
    }

    /**
     * Llamado desde el hilo de OkHttp con la cuenta ya agregada al AccountManager.
     */
    @Override
    public void onUpasaporteAccessToken(String accessToken) {
        // Built on the callback thread and made final so the UI runnable can read it.
        final Intent result = UcursosApi.getAuthenticatorResultOkIntent(username, accessToken);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Must be set before finish(), which hands it to the AccountAuthenticatorResponse;
                // if it stays null, finish() reports a cancellation instead.
                authenticatorResult = result.getExtras();
                setResult(RESULT_OK, result);
                ApplicationUtilities.setLastAccountUsername(UPasaporteAuthenticatorActivity.this, username);
                // MainActivity.onCreate registra la llave push del dispositivo para la nueva cuenta
                GcmUtilities.setTokenSynced(getApplicationContext(), false);
                AnalyticsTracker.getInstance(getApplicationContext()).sendUserLoggedIn(username);
                startActivity(MainActivity.getNewActivityIntent(UPasaporteAuthenticatorActivity.this));
                // finish() delivers the result to the AccountManager caller, if there is one,
                // before the screen closes.
                finish();
            }
        });
    }

    /**
     * Llamado desde el hilo de OkHttp; muestra la descripción del error.
     */
    @Override
    public void onUpasaporteError(final UcursosError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signInButton.setEnabled(true);
                MessageUtilities.Toast(UPasaporteAuthenticatorActivity.this, error.getDescription());
            }
        });
    }

    /**
     * Entrega el resultado a la AccountAuthenticatorResponse, si el AccountManager abrió esta pantalla:
     * la cuenta agregada, o cancelado si se cerró sin iniciar sesión.
     */
    @Override
    public void finish() {
        // Without a response this screen was opened by the app itself, and there is nobody to
        // answer.
        if (authenticatorResponse != null) {
            if (authenticatorResult != null) {
                authenticatorResponse.onResult(authenticatorResult);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared after answering so that a second call to finish() cannot answer the same
            // response twice.
            authenticatorResponse = null;
        }
        super.finish();
    }
}
