package cl.lanrimex.ing.adi.ucursos.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio que el sistema enlaza para operar las cuentas del servicio de ingreso (ver res/xml/authenticator.xml).
 */
public class UpasaporteAuthenticatorService extends Service {

    private UpasaporteAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every bind returns the binder of this same
        // authenticator.
        authenticator = new UpasaporteAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
