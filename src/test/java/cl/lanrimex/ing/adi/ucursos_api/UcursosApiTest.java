package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;
import standin.server.StandinServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UcursosApiTest {

    private static final String TYPE = "cl.lanrimex.ing.adi.ucursos.account";
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** Starts a request: the account manager hands out the current token at once, the rest runs on the looper. */
    private void startMenuRequest() {
        result.set(null);
        UcursosApi.getInstance(TestSupport.context()).makeGetRequest("/kernel/menu").asyncExecute(new UcursosApiCallback() {
            @Override
            public void onUcursosApiSuccess(byte[] response) {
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
        am.invalidateAuthToken(TYPE, first);
        String renewed = UcursosApi.getInstance(TestSupport.context()).peekOrRenewAccessToken();
        TestSupport.waitUntil(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof String);
        assertEquals(renewed, am.peekAuthToken(account, TYPE));

        // The server forgets every session: the rejected token is dropped and an error reported
        StandinServer.reset();
        startMenuRequest();
        TestSupport.waitUntil(() -> result.get() != null);
        assertTrue(result.get() instanceof UcursosError);
        assertNull(am.peekAuthToken(account, TYPE));
    }
}
