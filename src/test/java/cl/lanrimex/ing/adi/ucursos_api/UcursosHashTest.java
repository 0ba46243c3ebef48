/*
 * Checks that a menu sync is requested only when the menu hash in an API answer changes. The first
 * menu request asks for one sync, and a request to another path asks for none. Marking a course as
 * favourite changes the menu, so the next answer asks for a second sync. Requests are counted
 * through ShadowContentResolver's status for the account and MenuContentProvider's authority.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.UCursosApplication;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UcursosHashTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
        // The system creates the application, which sets the API's hash callback
        ((UCursosApplication) TestSupport.context()).onCreate();
    }

    private int menuSyncRequests(Account account) {
        // The true argument creates the status when none exists yet, so counting before the first
        // request yields 0 instead of failing.
        return ShadowContentResolver.getStatus(account, MenuContentProvider.AUTHORITY, true).syncRequests;
    }

    @Test
    public void aChangedMenuHashRequestsTheMenuSyncAndTheSameHashDoesNot() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        Account account = UcursosApi.getInstance(TestSupport.context()).getAccount();

        // TestSupport.api gives text starting with "error" on failure. This check ensures the menu
        // came back before the sync count is checked.
        assertFalse(TestSupport.api("/kernel/menu").startsWith("error"));
        assertEquals(1, menuSyncRequests(account));
        TestSupport.api("/usuario/_/mis_canales/pendientes");
        assertEquals(1, menuSyncRequests(account));

        // A new favourite changes the menu, so the answer carries another hash
        TestSupport.api("/usuario/_/favoritos/favoritear?can_id=curso.102");
        assertEquals(2, menuSyncRequests(account));
    }
}
