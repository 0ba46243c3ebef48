/*
 * Shows a form with a username field and a send button. A tap disables the button and hands the
 * typed username to UcursosApi.asyncSendMail, with this activity as the object that receives the
 * outcome. The send button field itself comes from the parent class.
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
 * Pide al servicio de ingreso que envíe por correo una nueva contraseña al usuario indicado.
 */
public class SendMailActivity extends ChangePasswordAbstract {

    private EditText usernameEditText;

    public static Intent getNewActivityIntent(Context context) {
        return new Intent(context, SendMailActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);
        setTitle(R.string.send_mail_title);

        usernameEditText = (EditText) findViewById(R.id.send_mail_username);
        sendButton = (Button) findViewById(R.id.send_mail_send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request starts, so repeated taps while it is pending do not
                // send more requests.
                sendButton.setEnabled(false);
                // The application context keeps the singleton from holding this screen. The
                // username is sent as typed: an empty field is not rejected here.
                UcursosApi.getInstance(getApplicationContext()).asyncSendMail(
                        usernameEditText.getText().toString(),
                        SendMailActivity.this
                );
            }
        });
    }
}
