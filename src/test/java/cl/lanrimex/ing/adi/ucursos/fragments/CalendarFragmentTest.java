/*
 * Checks that the timetable screen shows synced server events in its week view, opens an event's
 * page on tap, and hides a type of event through a menu filter. Each test starts from setUp, which
 * signs in, builds MainActivity with the channel extra so the frame holds a CalendarFragment, and
 * then runs the events sync that this fragment asked for. The tests read events through thisWeek,
 * which calls the week view's month-change listener directly instead of scrolling the view. The
 * counts and names they expect rest on the data the test server returns.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import android.graphics.RectF;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.providers.AuthenticatedEventsContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    private MainActivity activity;
    private CalendarFragment calendar;

    /** Signs in, opens the timetable from the drawer's channel, and runs the events sync it asks for. */
    @Before
    public void setUp() {
        TestSupport.setUp();
        TestSupport.signIn("jperez", "Alumno.2024");
        activity = Robolectric.buildActivity(MainActivity.class, MainActivity.getNewActivityIntent(TestSupport.context())
                .putExtra("c", "usuario.jperez.horario")).setup().get();
        // The fragment may not be in the frame right after setup, so the test polls until it is;
        // the cast on the next line assumes it.
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame) instanceof CalendarFragment);
        calendar = (CalendarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame);
        // This comes after the fragment is in place because the sync to run is the one the
        // fragment requested.
        TestSupport.runRequestedSync(AuthenticatedEventsContentProvider.AUTHORITY);
    }

    /** The events the week view gets for the months of this week, where the server dates them. */
    private List<WeekViewEvent> thisWeek() {
        WeekView weekView = activity.findViewById(R.id.weekView);
        // previousOrSame keeps today when today is Monday; on a Wednesday it goes two days back,
        // so the week always runs Monday to Sunday around today.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        List<WeekViewEvent> events = new ArrayList<>(weekView.getMonthChangeListener().onMonthChange(monday.getYear(), monday.getMonthValue()));
        LocalDate sunday = monday.plusDays(6);
        // A week can span two months, e.g. Monday the 29th to Sunday the 4th; each listener call
        // returns one month, so both months are asked for and merged, or the count of seven would
        // miss events.
        if (sunday.getMonthValue() != monday.getMonthValue())
            events.addAll(weekView.getMonthChangeListener().onMonthChange(sunday.getYear(), sunday.getMonthValue()));
        return events;
    }

    private static WeekViewEvent find(List<WeekViewEvent> events, String location) {
        // Matches by prefix because the location holds the room followed by further lines for the
        // activity and the time.
        for (WeekViewEvent e : events) if (e.getLocation().startsWith(location)) return e;
        throw new AssertionError("no event " + location + " in " + events);
    }

    @Test
    public void syncedEventsShowInTheWeekViewAndATapOpensTheirPage() {
        List<WeekViewEvent> events = thisWeek();
        assertEquals(7, events.size());
        WeekViewEvent programming = find(events, "Auditorio");
        assertEquals("Programación", programming.getName());
        assertEquals("Auditorio\nCátedra - CC1002-1\n10:15 a 11:45", programming.getLocation());
        // The 10:15 start gives hour 10 and the 11:45 end gives minute 45; only those fields are
        // checked.
        assertEquals(10, programming.getStartTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(45, programming.getEndTime().get(Calendar.MINUTE));

        // The RectF is empty because only the event passed matters; the page must then replace the
        // calendar in the frame and load the event's course page.
        calendar.onEventClick(programming, new RectF());
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame) instanceof WebViewFragment);
        WebViewFragment page = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_frame);
        TestSupport.waitUntil(() -> "https://www.u-cursos.cl/curso/102".equals(page.getUrl()));
    }

    @Test
    public void theTypeFilterInTheMenuHidesThatType() {
        assertEquals(7, thisWeek().size());
        activity.invalidateOptionsMenu();
        // The rebuilt menu has three items once the filters are in; index 2 is expected to be the
        // Personal filter, checked so that type shows at first.
        TestSupport.waitUntil(() -> ((Toolbar) activity.findViewById(R.id.toolbar_main_activity_top)).getMenu().size() == 3);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_main_activity_top)).getMenu();
        MenuItem personal = menu.getItem(2);
        assertEquals("Personal", personal.getTitle().toString());
        assertTrue(personal.isChecked());

        ((MenuBuilder) menu).performItemAction(personal, 0);
        // After unchecking Personal, a fresh thisWeek leaves only course events; the TreeSet sorts
        // and removes repeated names, so the string comparison does not depend on event order or
        // on repeated sessions.
        TreeSet<String> names = new TreeSet<>();
        for (WeekViewEvent e : thisWeek()) names.add(e.getName());
        assertEquals("[Cálculo Diferencial, Programación]", names.toString());
    }
}
