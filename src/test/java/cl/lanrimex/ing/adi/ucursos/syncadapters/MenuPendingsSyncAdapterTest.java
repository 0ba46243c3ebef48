/*
 * Exercises the pending-count sync that feeds the drawer's per-channel counters, both through
 * MainActivity's UI and through the adapter's network rules. The UI test opens the drawer to
 * trigger a count sync and reads the counts from the drawer rows. It then long-presses a course to
 * get a popup of its sub-channels, opens one, marks all read, and finally checks that the
 * destroyed screen stops listening for updates. The network test reads the counts from the
 * pendings entry of the preferences file named by preferences_key_modules_count, which is empty
 * until a sync stores counts.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.fragments.WebViewFragment;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.MenuPendingsContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuPendingsSyncAdapterTest {

    private Account account;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.signIn("jperez", "Alumno.2024");
        account = UcursosApi.getInstance(TestSupport.context()).getAccount();
    }

    private static ListView longPress(MainActivity activity, String channel) {
        // The sticky-headers view wraps a plain ListView, and the long-click listener lives on
        // that inner list.
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.main_activity_drawer_list_view)).getWrappedList();
        int position = TestSupport.drawerPosition(activity, channel);
        // Child views are indexed from the first visible row, so the adapter position is shifted
        // by getFirstVisiblePosition to reach the row's view. The listener must return true,
        // consuming the press.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, 0));
        // The popup is the latest PopupWindow Robolectric saw. Its content view is the list of
        // sub-channels.
        return (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void drawerShowsPendingCountsAndTheLongPressPopupOpensOrMarksAllRead() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The menu is synced first so the drawer has channel rows for the counts to attach to.
        TestSupport.runSync(MenuContentProvider.AUTHORITY, account, null);
        // Opening the drawer asks for the counts
        DrawerLayout drawer = activity.findViewById(R.id.main_activity_drawerlayout);
        drawer.openDrawer(activity.findViewById(R.id.fragment_left_drawer_main_relative_layout), false);
        // Opening the drawer only requests the sync. runRequestedSync is what performs it.
        TestSupport.runRequestedSync(MenuPendingsContentProvider.AUTHORITY);
        // A count appears after the channel's name in its row text, so the course with 3 pending
        // reads as its name followed by 3.
        TestSupport.waitUntil(() -> TestSupport.drawerRows(activity).contains("Cálculo Diferencial 3"));
        assertTrue(TestSupport.drawerRows(activity).contains("Programación 1"));

        // Long press on the course: a popup of its sub-channels with their counts; one opens its page
        ListView popup = longPress(activity, "curso.101");
        ListAdapter items = popup.getAdapter();
        List<String> shown = new ArrayList<>();
        // Every row but the last, which is the mark-all-read action, is a sub-channel with a title
        // and a count.
        for (int i = 0; i < items.getCount() - 1; i++)
            shown.add(((TextView) items.getView(i, null, popup).findViewById(R.id.webview_menu_title)).getText() + " "
                    + ((TextView) items.getView(i, null, popup).findViewById(R.id.webview_menu_pending_count)).getText());
        // The sub-channel counts, 2 and 1, add up to the course's 3.
        assertEquals(Arrays.asList("Foro 2", "Tareas 1"), shown);
        popup.performItemClick(null, 0, 0);
        // Advances the main looper by 300 ms so that the delayed switch to the page runs before
        // the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        WebViewFragment page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame);
        // The URL is set only once the fragment loads, so the test waits for it.
        TestSupport.waitUntil(() -> page.getUrl() != null);
        assertEquals("https://www.u-cursos.cl/curso/101/foro", page.getUrl());

        // The popup's last row marks them all read
        popup = longPress(activity, "curso.101");
        // The last adapter position is the mark-all-read row.
        popup.performItemClick(null, popup.getAdapter().getCount() - 1, 0);
        // Marking all read requests a new count sync. The test waits for that request before
        // running it.
        TestSupport.waitUntil(() -> ShadowContentResolver.getStatus(account, MenuPendingsContentProvider.AUTHORITY, true).syncRequests > 0);
        TestSupport.runRequestedSync(MenuPendingsContentProvider.AUTHORITY);
        // The course row now shows no count, while the other course keeps its 1.
        TestSupport.waitUntil(() -> TestSupport.drawerRows(activity).contains("Cálculo Diferencial"));
        assertTrue(TestSupport.drawerRows(activity).contains("Programación 1"));

        // Gone with the drawer open, the screen no longer takes count updates
        controller.pause().stop().destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, which shows
        // the count receiver was unregistered on the way to destroy.
        assertFalse(LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MainActivity.PENDING_COUNT_RECEIVER_INTENT)));
    }

    @Test
    public void backgroundSyncRunsOnlyOnWifiUnlessForced() {
        Context context = TestSupport.context();
        Bundle manualOnly = new Bundle();
        // A manual flag alone does not make the sync run on mobile data.
        manualOnly.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // Mobile data (Robolectric's default network): a sync not both manual and expedited asks nothing
        TestSupport.runSync(MenuPendingsContentProvider.AUTHORITY, account, manualOnly);
        assertEquals("", pendings(context));

        // Copies the manual flag and adds expedited, the combination that syncs on mobile data.
        Bundle forced = new Bundle(manualOnly);
        forced.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        TestSupport.runSync(MenuPendingsContentProvider.AUTHORITY, account, forced);
        assertTrue(pendings(context).contains("curso.101"));

        // Clears the stored counts so the wifi run must write them anew and cannot pass on the
        // forced run's leftovers.
        context.getSharedPreferences(context.getString(R.string.preferences_key_modules_count), Context.MODE_PRIVATE).edit().clear().commit();
        TestSupport.wifi();
        // On wifi, a plain sync with no extras stores the counts.
        TestSupport.runSync(MenuPendingsContentProvider.AUTHORITY, account, null);
        assertTrue(pendings(context).contains("curso.101"));
    }

    private static String pendings(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preferences_key_modules_count), Context.MODE_PRIVATE).getString("pendings", "");
    }
}
