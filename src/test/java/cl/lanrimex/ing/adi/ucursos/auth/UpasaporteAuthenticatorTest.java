/*
 * Calls the authenticator through the IAccountAuthenticator binder its service returns, with the
 * system uid set as caller, and collects each callback in results. addAccount must answer with an
 * intent for the sign-in screen, whose sign-in then reports the account name. getAuthToken must
 * renew an invalidated access token from the stored secret token and keep the new one. Once the
 * server has dropped its sessions, getAuthToken must ask to sign in again and remove the account.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import standin.server.StandinServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The authenticator as the system's account manager calls it, through the binder its service returns. */
@RunWith(RobolectricTestRunner.class)
public class UpasaporteAuthenticatorTest {

    private static final String TYPE = "cl.lanrimex.ing.adi.ucursos.account";
    /**
     * Each onResult appends its bundle and each onError appends null, so the last entry is the
     * latest answer; the sign-in screen's answer also lands here.
     */
    private final List<Bundle> results = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.setUp();
        // Granting ACCOUNT_MANAGER to the system uid lets the permission check pass for calls made
        // as that uid.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Process.myPid(), Process.SYSTEM_UID, Manifest.permission.ACCOUNT_MANAGER);
    }

    /**
     * One authenticator call, given the binder interface and the response it answers through.
     */
    private interface Call {
        void on(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    private Bundle call(Call call) throws Exception {
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        UpasaporteAuthenticatorService service = Robolectric.buildService(UpasaporteAuthenticatorService.class, intent).create().get();
        // Binder calls are made as the system uid, and the uid is reset afterwards so later code
        // runs as the default caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        call.on(IAccountAuthenticator.Stub.asInterface(service.onBind(intent)), new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                results.add(result);
            }

            @Override
            public void onRequestContinued() {}

            @Override
            public void onError(int code, String message) {
                results.add(null);
            }
        });
        ShadowBinder.reset();
        // The answer is read as the last entry, so it is expected to arrive before the call
        // returns.
        return results.get(results.size() - 1);
    }

    private Bundle getAuthToken() throws Exception {
        // Uses the first account of the type, so at least one account must exist.
        Account account = AccountManager.get(TestSupport.context()).getAccountsByType(TYPE)[0];
        return call((authenticator, response) -> authenticator.getAuthToken(response, account, TYPE, null));
    }

    @Test
    public void addAccountOpensTheSignInScreenWhichAnswersWithTheAccount() throws Exception {
        // addAccount answers with KEY_INTENT holding the intent for the sign-in screen, and the
        // screen later answers through the same response.
        Intent signIn = call((authenticator, response) -> authenticator.addAccount(response, TYPE, null, null, null))
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(UPasaporteAuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());

        UPasaporteAuthenticatorActivity activity = Robolectric.buildActivity(UPasaporteAuthenticatorActivity.class, signIn).setup().get();
        ((TextView) activity.findViewById(R.id.login_username)).setText("mgonzalez");
        ((TextView) activity.findViewById(R.id.login_password)).setText("Profesor.2024");
        activity.findViewById(R.id.login_sign_in).performClick();
        TestSupport.waitUntil(activity::isFinishing);
        // The screen's answer arrives through the collected response, so it is the newest entry in
        // results.
        assertEquals("mgonzalez", results.get(results.size() - 1).getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void getAuthTokenRenewsTheAccessTokenWithTheStoredSecretToken() throws Exception {
        String signedIn = TestSupport.signIn("jperez", "Alumno.2024");
        // Invalidating the cached token makes getAuthToken renew it instead of returning it.
        AccountManager.get(TestSupport.context()).invalidateAuthToken(TYPE, signedIn);

        String renewed = getAuthToken().getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(signedIn, renewed);
        // The renewed token is kept: asking again renews nothing (a renewal revokes the token given before)
        assertEquals(renewed, getAuthToken().getString(AccountManager.KEY_AUTHTOKEN));
        // An API call made with the renewed token must not answer with an error.
        assertFalse(TestSupport.api("/kernel/menu").startsWith("error"));
    }

    @Test
    public void expiredSecretTokenAsksToSignInAgain() throws Exception {
        String signedIn = TestSupport.signIn("jperez", "Alumno.2024");
        StandinServer.reset(); // the server forgets the sessions it gave
        AccountManager.get(TestSupport.context()).invalidateAuthToken(TYPE, signedIn);

        Intent signIn = getAuthToken().getParcelable(AccountManager.KEY_INTENT);
        assertEquals(UPasaporteAuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
        // Besides answering with the sign-in intent, a failed renewal must remove the account.
        assertEquals(0, AccountManager.get(TestSupport.context()).getAccountsByType(TYPE).length);
    }
}
