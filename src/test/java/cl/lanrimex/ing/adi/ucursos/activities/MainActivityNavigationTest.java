/*
 * Checks how the main screen picks its page. Drawer rows, the back stack, intent extras, view
 * links and tapped push notifications each either place a fragment in the main frame or start
 * another activity. The helpers let the main looper run past the drawer's close delay and then
 * read the fragment in main_activity_frame. Timeline and calendar pages are also held until their
 * toolbar module spinner has a selection, so a late module answer cannot move away from the page
 * opened next. Drawer rows are found by channel and clicked on the wrapped list.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.fragments.CalendarFragment;
import cl.lanrimex.ing.adi.ucursos.fragments.TimelineListFragment;
import cl.lanrimex.ing.adi.ucursos.fragments.WebViewFragment;
import cl.lanrimex.ing.adi.ucursos.gcm.UcursosFirebaseMessagingService;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import com.google.firebase.messaging.RemoteMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNavigationTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** The page shown once the drawer had its time to close. */
    private static Fragment shown(MainActivity activity) {
        // 300 ms of idle main looper lets the drawer's close delay pass, so the page swap it
        // triggers has happened before the frame is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame);
    }

    /** Checks the timeline or calendar shows, and lets its module menu load (a late answer would move on from the next page). */
    private static void assertShows(MainActivity activity, Class<? extends Fragment> page, String module) {
        assertTrue(page.isInstance(shown(activity)));
        Spinner modules = activity.findViewById(R.id.spinner_toolbar_main_activity_top);
        // The selected spinner entry is a JSON object whose c field must end with the module
        // suffix, for example .mis_canales for the timeline or .horario for the calendar.
        TestSupport.waitUntil(() -> modules.getSelectedItem() != null && ((JSONObject) modules.getSelectedItem()).getString("c").endsWith(module));
        // A further 100 ms runs work posted after the selection, before the caller's next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void assertWebPage(MainActivity activity, String url) {
        WebViewFragment page = (WebViewFragment) shown(activity);
        // Waits until the page reports a URL, then requires an exact match, trailing slash
        // included.
        TestSupport.waitUntil(() -> page.getUrl() != null);
        assertEquals(url, page.getUrl());
    }

    private static void click(MainActivity activity, String channel) {
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.main_activity_drawer_list_view)).getWrappedList();
        int position = TestSupport.drawerPosition(activity, channel);
        // The same index serves as both position and id, and no view is passed.
        list.performItemClick(null, position, position);
    }

    @Test
    public void drawerRowsRouteByChannel() throws Exception {
        TestSupport.signIn("mgonzalez", "Profesor.2024");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertShows(activity, TimelineListFragment.class, ".mis_canales");
        // The menu sync fills the drawer; waiting for more than one row keeps the clicks from
        // running against a drawer that holds only its first row.
        TestSupport.runSync(MenuContentProvider.AUTHORITY, UcursosApi.getInstance(activity).getAccount(), null);
        TestSupport.waitUntil(() -> TestSupport.drawerRows(activity).size() > 1);

        // Calendar, a course web page and the timeline are each opened from a drawer row, covering
        // the three kinds of in-frame page.
        click(activity, "usuario.mgonzalez.horario");
        assertShows(activity, CalendarFragment.class, ".horario");
        click(activity, "curso.103");
        assertWebPage(activity, "https://www.u-cursos.cl/curso/103/");
        click(activity, "usuario.mgonzalez.mis_canales");
        assertShows(activity, TimelineListFragment.class, ".mis_canales");

        ShadowActivity shadow = shadowOf(activity);
        click(activity, "ucursos.attendance");
        ShadowActivity.IntentForResult attendance = shadow.getNextStartedActivityForResult();
        assertEquals(AttendanceActivity.class.getName(), attendance.intent.getComponent().getClassName());
        // The attendance screen must be started for a result with request code 1424, while
        // preferences are started plainly.
        assertEquals(1424, attendance.requestCode);
        click(activity, "ucursos.preferencias");
        assertEquals(PreferencesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backReturnsToThePreviousPageFromWhichTheTimelineOpensAgain() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertShows(activity, TimelineListFragment.class, ".mis_canales");
        TestSupport.runSync(MenuContentProvider.AUTHORITY, UcursosApi.getInstance(activity).getAccount(), null);
        TestSupport.waitUntil(() -> TestSupport.drawerRows(activity).size() > 1);
        // Pages are opened in the order course 102, timeline, course 101, and back then walks them
        // in reverse.
        click(activity, "curso.102");
        assertWebPage(activity, "https://www.u-cursos.cl/curso/102/");
        click(activity, "usuario.jperez.mis_canales");
        assertShows(activity, TimelineListFragment.class, ".mis_canales");
        click(activity, "curso.101");
        assertWebPage(activity, "https://www.u-cursos.cl/curso/101/");

        activity.onBackPressed();
        assertShows(activity, TimelineListFragment.class, ".mis_canales");
        activity.onBackPressed();
        assertWebPage(activity, "https://www.u-cursos.cl/curso/102/");
        click(activity, "usuario.jperez.mis_canales");
        assertShows(activity, TimelineListFragment.class, ".mis_canales");

        // Back to the first page, which has no back stack entry: Timeline then doesn't push a second one
        activity.onBackPressed();
        assertWebPage(activity, "https://www.u-cursos.cl/curso/102/");
        activity.onBackPressed();
        assertShows(activity, TimelineListFragment.class, ".mis_canales");
        click(activity, "usuario.jperez.mis_canales");
        assertShows(activity, TimelineListFragment.class, ".mis_canales");
        // Zero entries: the timeline reached by going back from the first page, then opened again
        // from the drawer, added no back stack entry.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void deepLinksAndNotificationTapsOpenTheirPage() {
        TestSupport.signIn("jperez", "Alumno.2024");
        Context context = TestSupport.context();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertShows(activity, TimelineListFragment.class, ".mis_canales");

        // Extras u, c and t; then a channel alone
        controller.newIntent(MainActivity.getNewActivityIntent(context).putExtra("u", "curso/102/novedades/")
                .putExtra("c", "curso.102").putExtra("t", "Programación"));
        // The u extra is a path that the page resolves against the platform's site into a full
        // URL.
        assertWebPage(activity, "https://www.u-cursos.cl/curso/102/novedades/");
        // With only c given, the channel decides the page: a horario channel opens the calendar.
        controller.newIntent(MainActivity.getNewActivityIntent(context).putExtra("c", "usuario.jperez.horario"));
        assertShows(activity, CalendarFragment.class, ".horario");
        // A link to the platform
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.u-cursos.cl/comunidad/7/novedades/")));
        assertWebPage(activity, "https://www.u-cursos.cl/comunidad/7/novedades/");

        // A push message's notification, tapped
        Map<String, String> data = new HashMap<>();
        data.put("c", "curso.101.foro");
        data.put("i", "1001");
        data.put("t", "Nuevo tema");
        data.put("d", "Dudas del control 1");
        data.put("u", "https://www.u-cursos.cl/curso/101/foro/");
        // The service builds a notification from the message data; the first one posted is taken,
        // and its content intent's saved intent is delivered as a new intent, just as a tap would
        // deliver it.
        Robolectric.buildService(UcursosFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("m1", data));
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // The page opens the full URL given in the message's u field.
        assertWebPage(activity, "https://www.u-cursos.cl/curso/101/foro/");
    }
}
