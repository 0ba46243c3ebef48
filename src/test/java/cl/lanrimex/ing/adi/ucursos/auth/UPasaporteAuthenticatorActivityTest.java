/*
 * Drives the sign-in screen: a helper types a username and password and presses sign in, and the
 * tests then read the device's accounts of the app's type. A success adds one account with a
 * stored password and an auth token, finishes the screen and starts the main screen. A wrong
 * password or an empty field shows a toast and adds no account.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UPasaporteAuthenticatorActivityTest {

    /**
     * Used both as the account type and as the auth token type when peeking.
     */
    private static final String ACCOUNT_TYPE = "cl.lanrimex.ing.adi.ucursos.account";

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    private UPasaporteAuthenticatorActivity typeAndSignIn(String username, String password) {
        UPasaporteAuthenticatorActivity activity = Robolectric.buildActivity(UPasaporteAuthenticatorActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.login_username)).setText(username);
        ((TextView) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_sign_in).performClick();
        return activity;
    }

    private Account[] accounts() {
        return AccountManager.get(TestSupport.context()).getAccountsByType(ACCOUNT_TYPE);
    }

    @Test
    public void signInAddsTheAccountWithItsTokensAndOpensTheMainScreen() {
        UPasaporteAuthenticatorActivity activity = typeAndSignIn("jperez", "Alumno.2024");
        TestSupport.waitUntil(activity::isFinishing);

        Account[] accounts = accounts();
        assertEquals(1, accounts.length);
        assertEquals("jperez", accounts[0].name);
        AccountManager am = AccountManager.get(TestSupport.context());
        assertFalse(am.getPassword(accounts[0]).isEmpty());
        // peekAuthToken reads the cached token without asking the server.
        assertFalse(am.peekAuthToken(accounts[0], ACCOUNT_TYPE).isEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsAMessageAndAddsNoAccount() {
        typeAndSignIn("jperez", "otra");
        // The wrong-password toast comes from the server's answer, so it is awaited; the
        // empty-field toast is checked at once because no request is made.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());

        UPasaporteAuthenticatorActivity activity = typeAndSignIn("jperez", "");
        assertEquals(TestSupport.context().getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());
        // No request left: the button stays enabled
        assertTrue(activity.findViewById(R.id.login_sign_in).isEnabled());
        // Neither failed attempt may have added an account.
        assertEquals(0, accounts().length);
    }
}
