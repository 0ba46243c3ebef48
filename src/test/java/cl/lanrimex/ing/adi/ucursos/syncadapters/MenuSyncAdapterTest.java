/*
 * Checks the menu sync as MainActivity's drawer shows it. The tests cover the rows built from a
 * synced menu, the doodle on the user row, pull-to-refresh running both the menu and pending
 * syncs, the reload offered by an empty drawer, and a drawer that stays intact when a sync fails
 * or the device is offline. setUp signs in and builds the activity before any sync, so each test's
 * waits observe the drawer updating from data that arrives afterwards. The doodle test swaps the
 * server's data file through the standin.data system property and resets the server, clearing the
 * property in finally.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.MenuPendingsContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.StandinServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuSyncAdapterTest {

    private MainActivity activity;
    private Account account;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.signIn("jperez", "Alumno.2024");
        account = UcursosApi.getInstance(TestSupport.context()).getAccount();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void menuSyncFillsTheDrawer() {
        TestSupport.runSync(MenuContentProvider.AUTHORITY, account, null);
        // The drawer fills after the sync returns. More than one row means the menu has arrived.
        TestSupport.waitUntil(() -> TestSupport.drawerRows(activity).size() > 1);
        // User row first; the server's sections as headers; its own channel renamed, preferences before sign-out
        assertEquals(Arrays.asList("Juana Pérez Soto", "[Favoritos]", "Cálculo Diferencial",
                "[Cursos]", "Cálculo Diferencial", "Programación", "[Comunidades]", "Centro de Estudiantes",
                "[Plataforma]", "Timeline", "Horario", "Preferencias", "Cerrar Sesión"), TestSupport.drawerRows(activity));
    }

    private int doodleVisibility() {
        StickyListHeadersListView list = activity.findViewById(R.id.main_activity_drawer_list_view);
        // Renders the adapter's first row, the user row, afresh and reads its doodle view's
        // visibility.
        return list.getAdapter().getView(0, null, list.getWrappedList()).findViewById(R.id.menuelement_doodle).getVisibility();
    }

    @Test
    public void userRowShowsTheDoodleOnlyWhileTheServerHasOne() throws Exception {
        TestSupport.runSync(MenuContentProvider.AUTHORITY, account, null);
        TestSupport.waitUntil(() -> TestSupport.drawerRows(activity).size() > 1);
        assertEquals(View.VISIBLE, doodleVisibility());

        // The server's data without its doodle
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/server/data.json")), StandardCharsets.UTF_8));
        data.remove("doodle");
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Set before the reset below, so the reset server takes the edited data.
        System.setProperty("standin.data", file.getPath());
        try {
            StandinServer.reset();
            // The reset drops the server's session, so the account is removed and signed in again
            // before the next sync.
            AccountManager.get(activity).removeAccountExplicitly(account);
            // The old Account object is still used afterwards. Account equality goes by name and
            // type, so it matches the new sign-in.
            TestSupport.signIn("jperez", "Alumno.2024");
            TestSupport.runSync(MenuContentProvider.AUTHORITY, account, null);
            assertEquals(View.GONE, doodleVisibility());
        } finally {
            System.clearProperty("standin.data");
        }
    }

    @Test
    public void pullToRefreshRunsTheMenuAndPendingSyncs() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.drawer_swipe_container);
        // onRefresh shows the spinner at once and only requests the two syncs, which the test then
        // runs.
        activity.onRefresh();
        assertTrue(swipe.isRefreshing());
        TestSupport.runRequestedSync(MenuContentProvider.AUTHORITY);
        TestSupport.runRequestedSync(MenuPendingsContentProvider.AUTHORITY);
        // The spinner turns off once the requested syncs have run.
        TestSupport.waitUntil(() -> !swipe.isRefreshing());
        assertTrue(TestSupport.drawerRows(activity).contains("Programación 1"));
    }

    @Test
    public void emptyDrawerOffersAReload() {
        View empty = activity.findViewById(R.id.drawer_menu_empty);
        // No sync has run yet, so the drawer starts empty and shows its empty view.
        assertEquals(View.VISIBLE, empty.getVisibility());
        ((ViewGroup) empty).getChildAt(1).performClick();
        TestSupport.runRequestedSync(MenuContentProvider.AUTHORITY);
        TestSupport.waitUntil(() -> empty.getVisibility() != View.VISIBLE);
        // With rows to show, the list takes the empty view's place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_activity_drawer_list_view).getVisibility());
    }

    @Test
    public void failedOrOfflineSyncsKeepTheDrawer() {
        TestSupport.runSync(MenuContentProvider.AUTHORITY, account, null);
        TestSupport.waitUntil(() -> TestSupport.drawerRows(activity).size() > 1);
        List<String> rows = TestSupport.drawerRows(activity);

        // The server forgot the session: the sync fails and the menu stays
        StandinServer.reset();
        TestSupport.runSync(MenuContentProvider.AUTHORITY, account, null);
        // The rows captured before must come back unchanged: a failed sync does not clear the
        // menu.
        assertEquals(rows, TestSupport.drawerRows(activity));

        // Offline, a pull stops at once and asks for no sync
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.onRefresh();
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.drawer_swipe_container)).isRefreshing());
        // The pull ended without adding any menu sync request.
        assertEquals(0, ShadowContentResolver.getStatus(account, MenuContentProvider.AUTHORITY, true).syncRequests);
    }
}
