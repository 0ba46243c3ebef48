/*
 * Tests WebViewFragment inside MainActivity: the session cookie on load, the modules menu built
 * from the page's script calls, reloads after the session expires, toolbar actions that change the
 * subscription and the favourite, file downloads and the offline page. openPage builds the
 * activity with path and channel extras, runs the main looper so the fragment tagged with the
 * channel code is added, and waits for its web view to load PAGE. page then calls a method of the
 * JavaScript interface by reflection and idles the looper, so the effects on the UI land before
 * the assertions. In one test TypedDownloadManager replaces Robolectric's download-manager shadow,
 * so queries also return each download's media type.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.layouts.ModulesMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    private static final String PAGE = "https://www.u-cursos.cl/curso/102/";
    /**
     * The page's menu message: login 1 for a signed-in page, c for the page's own channel, and
     * modulos as entries with code, title and path; the entry whose code equals c, Inicio at index
     * 1, is the one expected to be selected.
     */
    private static final String MENU = "{\"login\":1,\"hash\":\"h\",\"c\":\"curso.102\",\"nombre\":\"Cálculo\",\"modulos\":["
            + "{\"c\":\"curso.102.novedades\",\"t\":\"Novedades\",\"u\":\"curso/102/novedades/\"},"
            + "{\"c\":\"curso.102\",\"t\":\"Inicio\",\"u\":\"curso/102/\",\"pendientes\":\"1\"}]}";

    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** Opens the channel's page as a deep link would, and returns its web view once the page was asked for. */
    private WebView openPage() {
        Intent intent = new Intent(TestSupport.context(), MainActivity.class).putExtra("u", "curso/102/").putExtra("c", "curso.102");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The fragment is added after setup, so the looper is run forward a second before the
        // fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The tag is "webview_" followed by the channel code from the intent.
        WebView web = activity.getSupportFragmentManager().findFragmentByTag("webview_curso.102").getView()
                .findViewById(R.id.inner_webview);
        TestSupport.waitUntil(() -> PAGE.equals(shadowOf(web).getLastLoadedUrl()));
        return web;
    }

    /** Plays the page's script: calls the fragment's UcursosMobile interface. */
    private static void page(WebView web, String method, String argument) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("UcursosMobile");
        // The interface methods take one String; setAccessible lets the call go through even when
        // the bridge class or method isn't public.
        Method m = bridge.getClass().getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, argument);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageLoadsWithTheSessionCookie() {
        String token = TestSupport.signIn("jperez", "Alumno.2024");
        openPage();
        // The cookie for the site must carry the session id that sign-in returned, so the page
        // loads as the signed-in user.
        assertTrue(CookieManager.getInstance().getCookie("https://www.u-cursos.cl").contains("PHPSESSID=" + token));
    }

    @Test
    public void pageMenuBuildsTheModulesMenuThatOpensAModule() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        WebView web = openPage();
        page(web, "process", MENU);
        ModulesMenu.CustomSpinner spinner = activity.findViewById(R.id.spinner_toolbar_main_activity_top);
        assertTrue(spinner.isShown());
        assertEquals(2, spinner.getCount());
        assertEquals(1, spinner.getSelectedItemPosition());

        // Choosing Novedades opens a fragment tagged with that module's code, which loads PAGE
        // plus "novedades/", i.e. the site root plus the entry's path "curso/102/novedades/".
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        WebView module = activity.getSupportFragmentManager().findFragmentByTag("webview_curso.102.novedades").getView()
                .findViewById(R.id.inner_webview);
        TestSupport.waitUntil(() -> (PAGE + "novedades/").equals(shadowOf(module).getLastLoadedUrl()));
    }

    @Test
    public void theModulesMenuFollowsEachNewMenuOfThePage() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        WebView web = openPage();
        page(web, "process", MENU);
        ModulesMenu.CustomSpinner spinner = activity.findViewById(R.id.spinner_toolbar_main_activity_top);
        assertEquals(1, spinner.getSelectedItemPosition());

        // A new menu without the page's code leaves the selection as it is
        page(web, "process", "{\"login\":1,\"hash\":\"h\",\"c\":\"curso.102.novedades\",\"nombre\":\"Cálculo\",\"modulos\":["
                + "{\"c\":\"curso.102.foro\",\"t\":\"Foro\",\"u\":\"curso/102/foro/\",\"i\":\"https://www.u-cursos.cl/d/images/servicios/foro.png\"},"
                + "{\"c\":\"curso.102.tareas\",\"t\":\"Tareas\",\"u\":\"curso/102/tareas/\"}]}");
        // The new menu's c, curso.102.novedades, matches neither entry, so the selection stays at
        // index 1 instead of moving, while the count follows the new list.
        assertEquals(2, spinner.getCount());
        assertEquals(1, spinner.getSelectedItemPosition());
        // A dropdown row that showed the forum's icon shows none for the module without one
        View row = spinner.getAdapter().getDropDownView(0, null, spinner);
        // Row 0 is the forum entry with an icon URL; the wait ends once its image has loaded into
        // the view.
        ImageView icon = row.findViewById(R.id.webview_menu_icon);
        TestSupport.waitUntil(() -> icon.getDrawable() != null);
        // The adapter reuses the given view for row 1, so the forum icon would stay on the module
        // without an icon unless the binding clears it.
        assertSame(row, spinner.getAdapter().getDropDownView(1, row, spinner));
        assertNull(icon.getDrawable());

        // A menu with an entry it can't read still leaves the menu key opening the dropdown
        page(web, "process", "{\"login\":1,\"hash\":\"h\",\"c\":\"curso.102\",\"nombre\":\"Cálculo\",\"modulos\":["
                + "{\"c\":\"curso.102\",\"t\":\"Inicio\",\"u\":\"curso/102/\"},{\"t\":\"Sin código\"}]}");
        // The second entry has no code or path; the menu key must still be handled and return
        // true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }

    @Test
    public void anExpiredSessionReloadsThePageAgainAfterEachSignedInPage() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        // The account type's authenticator, which the manifest registers with the system
        shadowOf(AccountManager.get(TestSupport.context())).addAuthenticator("cl.lanrimex.ing.adi.ucursos.account");
        WebView web = openPage();
        // Three rounds show that the recovery repeats: each login 0 must reload PAGE without the
        // can't-connect snackbar, and the signed-in menu in between comes before the next expiry.
        for (int i = 0; i < 3; i++) {
            page(web, "process", "{\"login\":0}");
            assertNotEquals(activity.getString(R.string.error_server_cant_connect), TestSupport.snackbarText(activity));
            assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
            page(web, "process", MENU);
        }
    }

    @Test
    public void subscribeAndFavouriteItemsChangeTheServer() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        WebView web = openPage();
        page(web, "process", MENU);
        // The actions message lists toolbar toggles with title t, action path u and current state
        // x; Suscrito starts true and Favorito false, giving the two menu items.
        page(web, "actions", "[{\"t\":\"Suscrito\",\"u\":\"sub\",\"x\":true},{\"t\":\"Favorito\",\"u\":\"fav\",\"x\":false}]");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_main_activity_top)).getMenu();
        assertEquals(2, menu.size());

        ((MenuItemImpl) menu.getItem(0)).invoke();
        TestSupport.waitUntil(() -> activity.getString(R.string.suscription_updated).equals(TestSupport.snackbarText(activity)));
        assertTrue(TestSupport.api("/usuario/_/mis_canales/suscripciones").contains("\"estado\":0,\"can_id\":\"curso.102\""));

        ((MenuItemImpl) menu.getItem(1)).invoke();
        TestSupport.waitUntil(() -> activity.getString(R.string.favorite_updated).equals(TestSupport.snackbarText(activity)));
        assertTrue(TestSupport.api("/kernel/menu").matches(".*\"Favoritos\",\"items\":\\[[^]]*\"curso.102\".*"));
    }

    /** The system's DownloadManager, which also reports a download's type (Robolectric's leaves it out). */
    @Implements(DownloadManager.class)
    public static class TypedDownloadManager extends ShadowDownloadManager {
        /**
         * Holds the most recent cursor returned, so the test can check that the fragment closed
         * it.
         */
        static Cursor last;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // It is stored before the super query runs, so every query is recorded, including one
            // that finds no rows.
            MatrixCursor typed = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE});
            last = typed;
            Cursor c = super.query(query);
            for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
                // The super cursor supplies only the id; the shadow request with that id supplies
                // the status, destination and MIME type for the three columns.
                ShadowRequest request = shadowOf(getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))));
                typed.addRow(new Object[]{request.getStatus(), request.getDestination().toString(), request.getMimeType()});
            }
            return typed;
        }
    }

    @Test
    @Config(shadows = TypedDownloadManager.class)
    public void aMaterialLinkIsDownloadedWithTheSessionCookieAndThenOpenedThroughTheFileProvider() throws Exception {
        String token = TestSupport.signIn("jperez", "Alumno.2024");
        WebView web = openPage();
        // The write permission and mounted storage let the fragment save into the public downloads
        // folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Shared storage, with its public folders in it as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Puts the public folders inside the storage root, so a download's destination lies within
        // shared storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        DownloadManager dm = (DownloadManager) TestSupport.context().getSystemService(Context.DOWNLOAD_SERVICE);
        // The system numbers downloads from 1, Robolectric from 0: an earlier download takes 0
        dm.enqueue(new DownloadManager.Request(Uri.parse("https://www.u-cursos.cl/d/images/servicios/foro.png")));

        // true means the fragment handles the material link itself instead of the web view loading
        // it; its download is the second request, id 1.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "material_alumnos/bajar?id_material=511"));
        TestSupport.waitUntil(() -> shadowOf(dm).getRequestCount() == 2);
        // Id 1 because the earlier enqueue took 0; the title is the file name given for material
        // 511, and the Cookie header carries the page's session id.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(1));
        assertEquals("enunciado-tarea-1.txt", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "PHPSESSID=" + token)));
        // Tapped again while it downloads: no second download, and the look-up of its state is closed
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "material_alumnos/bajar?id_material=511"));
        // A second tap on the same link is still handled but enqueues nothing; the cursor used to
        // look up the download's state must be closed afterwards.
        assertEquals(2, shadowOf(dm).getRequestCount());
        assertTrue(TypedDownloadManager.last.isClosed());

        // Once it completes, the file opens in an app that views its type
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        views.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(TestSupport.context().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        packages.addIntentFilterForActivity(viewer, views);
        // Marks the download done, then sends the completion broadcast with id 1, as the system
        // would; idling lets the receiver run.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        TestSupport.context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is handed over through the app's FileProvider content URI under downloads, not
        // as a file path, with the type taken from the download.
        assertEquals("content://cl.lanrimex.ing.adi.ucursos.fileprovider/downloads/enunciado-tarea-1.txt", open.getDataString());
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void withNoNetworkTheOfflinePageShows() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        ConnectivityManager cm = (ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        WebView web = openPage();
        // Without a network the web view is set to load only from its cache.
        assertEquals(WebSettings.LOAD_CACHE_ONLY, web.getSettings().getCacheMode());

        // The web view finds nothing cached and reports the error, as it would offline
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Reports a host-lookup failure for PAGE, as when the cache holds nothing; the client must
        // then load the noconnection.html asset, compared as text.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", PAGE);
        String offline = IOUtils.toString(TestSupport.context().getAssets().open("webview_views/noconnection.html"), "UTF-8");
        assertEquals(offline, shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
