/*
 * Change-password screen that reads four text fields and sends them with
 * UcursosApi.asyncChangePassword. It passes itself as the receiver, so the inherited onSuccess or
 * onError shows the server's message. The send button is disabled on each tap, and the base class
 * re-enables it when the reply arrives.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

/**
 * Cambio de la contraseña del servicio de ingreso: usuario, contraseña actual y la nueva dos veces.
 */
public class ChangePasswordActivity extends ChangePasswordAbstract {

    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText newPasswordEditText;
    private EditText repeatPasswordEditText;

    public static Intent getNewActivityIntent(Context context) {
        return new Intent(context, ChangePasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle(R.string.change_password_title);

        usernameEditText = (EditText) findViewById(R.id.change_password_username);
        passwordEditText = (EditText) findViewById(R.id.change_password_current);
        newPasswordEditText = (EditText) findViewById(R.id.change_password_new);
        repeatPasswordEditText = (EditText) findViewById(R.id.change_password_repeat);
        // Fills the inherited sendButton field, which is how ChangePasswordAbstract finds the
        // button to enable again after the reply.
        sendButton = (Button) findViewById(R.id.change_password_send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request starts, so further taps send nothing until a reply
                // re-enables it.
                sendButton.setEnabled(false);
                // The texts are read at tap time and sent exactly as typed.
                UcursosApi.getInstance(getApplicationContext()).asyncChangePassword(
                        usernameEditText.getText().toString(),
                        passwordEditText.getText().toString(),
                        newPasswordEditText.getText().toString(),
                        repeatPasswordEditText.getText().toString(),
                        ChangePasswordActivity.this
                );
            }
        });
    }
}
