/*
 * Covers the main screen's account handling. With no account it opens the sign-in screen. The
 * drawer's sign-out row, once its confirmation dialog is accepted, removes the account, has the
 * server drop the push key and returns to sign-in. The second test then signs in again and follows
 * the key registration and menu sync that the main screen starts, using the ping endpoint to see
 * whether the server knows the key.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.auth.UPasaporteAuthenticatorActivity;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @Test
    public void withNoAccountTheSignInScreenOpens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No account was added in this test, so the next activity started is the sign-in screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UPasaporteAuthenticatorActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signOutRemovesTheAccountUnregistersThePushKeyAndOpensTheSignInScreen() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        GcmUtilities.registerKey(TestSupport.context(), "llave-1", "firebase_android");
        String ping = "/usuario/_/mis_canales/ping?key=llave-1";
        // A ping answer of 1 shows the server holds the key before sign-out is tried.
        TestSupport.waitUntil(() -> TestSupport.api(ping).equals("1"));
        TestSupport.runSync(MenuContentProvider.AUTHORITY, UcursosApi.getInstance(TestSupport.context()).getAccount(), null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the sign-out row's title rather than for any rows, since the click below needs
        // that row.
        TestSupport.waitUntil(() -> TestSupport.drawerRows(activity).contains("Cerrar Sesión"));

        int position = TestSupport.drawerPosition(activity, "ucursos.salir");
        ((StickyListHeadersListView) activity.findViewById(R.id.main_activity_drawer_list_view)).getWrappedList()
                .performItemClick(null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> {
            // The sign-in screen is looked for on the application's shadow, which records
            // activities started from the application context.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && UPasaporteAuthenticatorActivity.class.getName().equals(next.getComponent().getClassName());
        });

        assertEquals(0, UcursosApi.getInstance(TestSupport.context()).getAccountsCount());
        // The server took the key off (its answer turns notifications off)
        TestSupport.waitUntil(() -> !GcmUtilities.areNotificationsToggled(TestSupport.context()));

        // Signing in again on the sign-in screen: the main screen then registers the device's key for the
        // new account, and the key's answer (the account's menu hash) has its menu synced
        UPasaporteAuthenticatorActivity signIn = Robolectric.buildActivity(UPasaporteAuthenticatorActivity.class).setup().get();
        ((TextView) signIn.findViewById(R.id.login_username)).setText("mgonzalez");
        ((TextView) signIn.findViewById(R.id.login_password)).setText("Profesor.2024");
        signIn.findViewById(R.id.login_sign_in).performClick();
        TestSupport.waitUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        // Every request already sent ends before the main screen starts
        Field client = UcursosApi.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(UcursosApi.getInstance(TestSupport.context()))).getDispatcher();
        TestSupport.Condition requestsEnded = () -> dispatcher.getRunningCallCount() + dispatcher.getQueuedCallCount() == 0;
        TestSupport.waitUntil(requestsEnded);
        // The main screen is built from the intent the sign-in screen started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(signIn).getNextStartedActivity()).setup().get();
        // The key is registered again for the new account, so the ping answers 1 once more.
        TestSupport.waitUntil(() -> TestSupport.api(ping).equals("1"));
        TestSupport.waitUntil(requestsEnded);
        // Runs the menu sync the key's answer requested; afterwards the first drawer row carries
        // the new account's full name.
        TestSupport.runRequestedSync(MenuContentProvider.AUTHORITY);
        TestSupport.waitUntil(() -> TestSupport.drawerRows(main).size() > 1);
        assertEquals("Manuel González Rojas", TestSupport.drawerRows(main).get(0));
    }
}
