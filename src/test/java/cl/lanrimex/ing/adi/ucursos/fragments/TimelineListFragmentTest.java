/*
 * Tests the timeline of feeds on MainActivity's start screen: it fills after the feed sync, shows
 * rows in the new screen after a recreate, drops a channel's feeds when a long press unsubscribes
 * it, and shows balloons on the user's birthday. The list tests sign in, build the activity, wait
 * for the list's views, run the sync the fragment requested and poll until the RecyclerView holds
 * three rows. The helpers text, style and row read those rows by view id and by title. The
 * birthday test swaps StandinServer's data through a system property and puts everything back in
 * its finally block.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.customviews.BalloonView;
import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import standin.server.StandinServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimelineListFragmentTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int style(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.feed_title)).getTypeface();
        // getTypeface can return null when no typeface was set, which renders as normal, so null
        // counts as NORMAL; otherwise the typeface's style tells bold from normal.
        return typeface == null ? Typeface.NORMAL : typeface.getStyle();
    }

    @Test
    public void theFeedSyncTheTimelineAsksForFillsItsList() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        Account account = UcursosApi.getInstance(TestSupport.context()).getAccount();
        // Marks the channel curso.102.novedades as read before the list loads, which is why the
        // first row's title is later expected in the normal style.
        TestSupport.api("/usuario/_/mis_canales/leer?canal=curso.102.novedades");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before any sync the store holds no feeds, so the empty-state view is what shows first.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.timeline_empty) != null
                && activity.findViewById(R.id.timeline_empty).getVisibility() == View.VISIBLE);

        TestSupport.runRequestedSync(FeedsContentProvider.AUTHORITY);
        RecyclerView list = activity.findViewById(R.id.fragment_timeline_recyclerview);
        // Rows are bound only after the sync fills the provider and the list reloads, so the test
        // polls; three is the number of feeds the server returns for this account.
        TestSupport.waitUntil(() -> list.getChildCount() == 3);

        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("Cambio de sala", text(first, R.id.feed_title));
        assertEquals("Ana Torres Vega", text(first, R.id.feed_author));
        assertEquals("Programación", text(first, R.id.feed_group));
        assertEquals("CC1002-1", text(first, R.id.feed_group_code));
        assertEquals("Tarea 1 publicada", text(second, R.id.feed_title));
        assertEquals("Nuevo tema: dudas del control 1", text(list.getChildAt(2), R.id.feed_title));
        // Read channel: plain title; module with pending items: unseen, bold
        assertEquals(Typeface.NORMAL, style(first));
        assertEquals(Typeface.BOLD, style(second));
        assertEquals(View.GONE, activity.findViewById(R.id.timeline_empty).getVisibility());

        // A stored date that can't be read shows no date, not the one that the row showed before
        DBHelper.getInstance(TestSupport.context()).getWritableDatabase()
                .execSQL("UPDATE feeds SET date = ? WHERE title = ?", new Object[]{"sin fecha", "Cambio de sala"});
        // The raw SQL update goes around the provider, so the change is announced by hand on the
        // provider's URI to make the list reload and rebind the row.
        TestSupport.context().getContentResolver().notifyChange(FeedsContentProvider.CONTENT_URI, null);
        // The row is looked up by title again because rebinding can place it in another child
        // view.
        TestSupport.waitUntil(() -> "".equals(text(row(activity, "Cambio de sala"), R.id.feed_date_time)));

        // Offline, a pull to refresh stops at once and asks for no sync; the stored feeds stay
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.timeline_swipe_container);
        swipe.setRefreshing(true);
        ((TimelineListFragment) activity.getSupportFragmentManager().findFragmentByTag("timeline")).onRefresh();
        assertFalse(swipe.isRefreshing());
        // syncRequests counts the syncs asked for this account and authority; zero shows the
        // offline refresh asked for none.
        assertEquals(0, ShadowContentResolver.getStatus(account, FeedsContentProvider.AUTHORITY).syncRequests);
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void afterAConfigurationChangeTheTimelineServesTheNewScreen() {
        TestSupport.signIn("jperez", "Alumno.2024");
        // The controller is kept so the activity can be recreated later, and controller.get() is
        // read again after the recreate to reach the new instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> controller.get().findViewById(R.id.fragment_timeline_recyclerview) != null);
        TestSupport.runRequestedSync(FeedsContentProvider.AUTHORITY);
        TestSupport.waitUntil(() -> ((RecyclerView) controller.get().findViewById(R.id.fragment_timeline_recyclerview)).getChildCount() == 3);

        // The screen is made again (e.g. turned): its rows open pages in the new one
        controller.recreate();
        MainActivity activity = controller.get();
        // Waiting on the new activity's list, then clicking one of its rows, shows the fragment's
        // rows open pages in the new activity's frame and not in the destroyed one.
        TestSupport.waitUntil(() -> ((RecyclerView) activity.findViewById(R.id.fragment_timeline_recyclerview)).getChildCount() == 3);
        row(activity, "Tarea 1 publicada").performClick();
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame) instanceof WebViewFragment);
    }

    /** The timeline's row titled {@code title}. */
    private static View row(MainActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.fragment_timeline_recyclerview);
        // Only the children laid out at present are searched; a row scrolled out of view is not
        // found, and the method then throws.
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(text(list.getChildAt(i), R.id.feed_title))) return list.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aLongPressOnAFeedUnsubscribesItsChannelAndDropsItsFeeds() {
        TestSupport.signIn("jperez", "Alumno.2024");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.fragment_timeline_recyclerview) != null);
        TestSupport.runRequestedSync(FeedsContentProvider.AUTHORITY);
        RecyclerView list = activity.findViewById(R.id.fragment_timeline_recyclerview);
        TestSupport.waitUntil(() -> list.getChildCount() == 3);

        // The second row is the Tareas feed of Cálculo Diferencial; confirming the dialog removes
        // the rows from that channel and leaves only the one from the other channel.
        list.getChildAt(1).performLongClick();
        assertEquals("¿Dejar de recibir novedades de Tareas en Cálculo Diferencial?", TestSupport.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Cambio de sala", text(list.getChildAt(0), R.id.feed_title));
    }

    @Test
    public void onTheUsersBirthdayBalloonsRise() throws Exception {
        // The stand-in's data with the user born on this day
        Path data = Files.createTempFile("standin", ".json");
        // The birth date in the data file becomes today's date twenty years back, so today is the
        // birthday; the text is read and written as UTF-8 so accented text survives, and the path
        // is relative to the working directory.
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/standin/server/data.json")), StandardCharsets.UTF_8)
                .replace("2003-04-15", LocalDate.now().minusYears(20).toString()).getBytes(StandardCharsets.UTF_8));
        // The property points StandinServer at the edited file; the finally block clears it,
        // resets the server again and deletes the file even when an assertion fails.
        System.setProperty("standin.data", data.toString());
        try {
            StandinServer.reset();
            TestSupport.signIn("jperez", "Alumno.2024");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.waitUntil(() -> activity.findViewById(R.id.main_view) != null
                    && ((ViewGroup) activity.findViewById(R.id.main_view)).getChildCount() == 3 + 10);
            ViewGroup main = activity.findViewById(R.id.main_view);
            assertNotNull(main.getChildAt(3).findViewById(R.id.balloon));
            // Light colours, 80 % opaque
            for (int i = 3; i < main.getChildCount(); i++) {
                int color = ((BalloonView) main.getChildAt(i).findViewById(R.id.balloon)).getColor();
                // 204 is 80 % of 255: 0.8 × 255 = 204.
                assertEquals(204, Color.alpha(color));
                // Every red, green and blue channel of at least 150 out of 255 keeps the colour
                // light.
                for (int channel : new int[]{Color.red(color), Color.green(color), Color.blue(color)})
                    assertTrue(channel >= 150);
            }
            // A non-empty LAST_CHECK in the Birthday preferences shows that the check recorded a
            // run.
            assertNotEquals("", activity.getSharedPreferences("Birthday", Context.MODE_PRIVATE).getString("LAST_CHECK", ""));
        } finally {
            System.clearProperty("standin.data");
            StandinServer.reset();
            Files.delete(data);
        }
    }
}
