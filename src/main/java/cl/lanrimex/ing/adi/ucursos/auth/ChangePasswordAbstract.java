package cl.lanrimex.ing.adi.ucursos.auth;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cl.lanrimex.ing.adi.ucursos.R;

/**
 * Base de las pantallas que piden al servicio de ingreso (UpasaporteAuth) el cambio o el envío de la contraseña.
 * UpasaporteAuth llama onSuccess / onError desde el hilo de OkHttp con el mensaje del servidor.
 */
public abstract class ChangePasswordAbstract extends AppCompatActivity {

    /**
     * Botón que envía el pedido; se deshabilita mientras el pedido está en curso.
     */
    protected Button sendButton;

    public void onSuccess(String message) {
        showMessage(message, true);
    }

    public void onError(String message) {
        showMessage(message, false);
    }

    /**
     * Muestra el mensaje del servidor; tras un éxito, cerrar el mensaje cierra la pantalla.
     */
    private void showMessage(final String message, final boolean success) {
        // Views and dialogs may be touched only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null when a subclass does not set sendButton; the button is enabled again after
                // both success and error.
                if (sendButton != null) {
                    sendButton.setEnabled(true);
                }
                // No dialog is built for an activity that is already closing.
                if (isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordAbstract.this)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.accept, null);
                if (success) {
                    // Closing the dialog by any means, not only the button, ends the screen.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
                builder.show();
            }
        });
    }
}
