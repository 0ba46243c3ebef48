/*
 * Exercises UcursosApi's requests and token handling through Robolectric. When the server rejects
 * the token a request holds, the request must invalidate it and retry with the renewed one. When
 * the server has forgotten every session, the request must report an error and leave no token. A
 * retried headers request must return its headers as JSON without keeping a pooled connection, and
 * the session id must be found among several cookies. A network failure while getting a token must
 * be reported without removing the account. Each callback stores its outcome in the shared result
 * reference, which the tests poll until it is set.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;

import com.squareup.okhttp.ConnectionPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;
import standin.server.StandinServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UcursosApiTest {

    private static final String TYPE = "cl.lanrimex.ing.adi.ucursos.account";
    /**
     * Holds the last outcome: a String on success or a UcursosError on failure. It is an
     * AtomicReference because the callbacks may run on a different thread from the polling test.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** Starts a request: the account manager hands out the current token at once, the rest runs on the looper. */
    private void startMenuRequest() {
        start(UcursosApi.getInstance(TestSupport.context()).makeGetRequest("/kernel/menu"));
    }

    private void start(UcursosRequest request) {
        // Cleared first so that waitUntil waits for this request's outcome and not an earlier one.
        result.set(null);
        request.asyncExecute(new UcursosApiCallback() {
            @Override
            public void onUcursosApiSuccess(byte[] response) {
                // new String(byte[]) decodes with the platform's default charset.
                result.set(new String(response));
            }

            @Override
            public void onUcursosApiError(UcursosError error) {
                result.set(error);
            }

            @Override
            public void onUcursosApiPostExecution() {}
        });
    }

    @Test
    public void rejectedTokenIsInvalidatedAndTheRequestRetriedWithTheCurrentOne() throws Exception {
        String first = TestSupport.signIn("jperez", "Alumno.2024");
        AccountManager am = AccountManager.get(TestSupport.context());
        Account account = am.getAccountsByType(TYPE)[0];

        // The request took the first token; meanwhile it is renewed, which revokes it on the server: 401, then retry
        startMenuRequest();
        // Invalidating removes the cached token, so the renew call below cannot just peek it back
        // and must fetch a new one.
        am.invalidateAuthToken(TYPE, first);
        String renewed = UcursosApi.getInstance(TestSupport.context()).peekOrRenewAccessToken();
        TestSupport.waitUntil(() -> result.get() != null);
        // The failure message shows the actual outcome, such as the error, when it is not a
        // String.
        assertTrue(String.valueOf(result.get()), result.get() instanceof String);
        // After the retry, the account manager must hold exactly the renewed token and not some
        // third one.
        assertEquals(renewed, am.peekAuthToken(account, TYPE));

        // The server forgets every session: the rejected token is dropped and an error reported
        StandinServer.reset();
        startMenuRequest();
        TestSupport.waitUntil(() -> result.get() != null);
        assertTrue(result.get() instanceof UcursosError);
        // A null peek means the rejected token was invalidated and no replacement was cached.
        assertNull(am.peekAuthToken(account, TYPE));
    }

    /** Connections that a request still holds, in the pool that every client of the app uses. */
    private static int connectionsInUse() {
        // The total minus the idle count gives the connections currently checked out of the shared
        // default pool.
        return ConnectionPool.getDefault().getConnectionCount() - ConnectionPool.getDefault().getIdleConnectionCount();
    }

    @Test
    public void aHeadersRequestRetriedAfterARejectedTokenAnswersTheHeadersAndHoldsNoConnection() throws Exception {
        String first = TestSupport.signIn("jperez", "Alumno.2024");
        AccountManager am = AccountManager.get(TestSupport.context());
        UcursosApi api = UcursosApi.getInstance(TestSupport.context());
        // The baseline is taken after sign-in, so connections used by signing in are not counted
        // against the request.
        int inUse = connectionsInUse();

        start(api.getHeadersRequest("/kernel/menu"));
        am.invalidateAuthToken(TYPE, first);
        api.peekOrRenewAccessToken();
        TestSupport.waitUntil(() -> result.get() != null);
        // The success body must parse as a JSON object keyed by header name.
        assertTrue(new JSONObject((String) result.get()).has("Content-Type"));
        // An unchanged count shows the retried request released its connection instead of leaving
        // it in use.
        assertEquals(inUse, connectionsInUse());
    }

    @Test
    public void theSessionIsReadFromTheCookiesAlsoWhenItIsTheLastOne() {
        String token = TestSupport.signIn("jperez", "Alumno.2024");
        // A page set its own cookie before the session's
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie("https://www.u-cursos.cl", "tema=claro");
        CookieManager.getInstance().setCookie("https://www.u-cursos.cl", "PHPSESSID=" + token);
        assertEquals(token, UcursosApi.getInstance(TestSupport.context()).getCurrentCookiesAccessToken());
    }

    /** The system's account manager when the authenticator can't reach the server: getAuthToken ends in a network error. */
    @Implements(AccountManager.class)
    public static class OfflineAccountManager extends ShadowAccountManager {
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options, boolean notify,
                                                            AccountManagerCallback<Bundle> callback, Handler handler) {
            // The future is always done, and getResult always throws IOException, the way a failed
            // network call would.
            AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean interrupt) { return false; }
                public boolean isCancelled() { return false; }
                public boolean isDone() { return true; }
                public Bundle getResult() throws IOException { throw new IOException("sin conexión"); }
                public Bundle getResult(long timeout, TimeUnit unit) throws IOException { return getResult(); }
            };
            // Posting to the main looper makes the callback run after getAuthToken has returned,
            // as with a real asynchronous account manager.
            new Handler(android.os.Looper.getMainLooper()).post(() -> callback.run(future));
            return future;
        }
    }

    @Test
    @Config(shadows = OfflineAccountManager.class)
    public void aNetworkErrorWhileGettingATokenIsReportedAndKeepsTheAccount() {
        TestSupport.signIn("jperez", "Alumno.2024");
        // The null second argument is passed as is.
        UcursosApi.getInstance(TestSupport.context()).asyncGetAccessToken(new UpasaporteAccessTokenCallback() {
            @Override
            public void onUpasaporteAccessToken(String accessToken) {
                result.set(accessToken);
            }

            @Override
            public void onUpasaporteError(UcursosError error) {
                result.set(error);
            }
        }, null);
        TestSupport.waitUntil(() -> result.get() != null);
        assertEquals(UcursosErrorCodes.UcursosNoNetworkConnectionError, ((UcursosError) result.get()).getErrorCode());
        // A count of exactly 1 shows the network error did not remove the signed-in account.
        assertEquals(1, AccountManager.get(TestSupport.context()).getAccountsByType(TYPE).length);
    }
}
