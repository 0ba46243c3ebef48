/*
 * Runs the schedule widget end to end. A widget is created through the shadow AppWidgetManager,
 * and a list factory is built from ScheduleWidgetService for that widget. The factory is empty
 * until a forced events sync fills EventsContentProvider, and it only sees the new data after
 * onDataSetChanged is called again. Its rows must then match today's events read straight from the
 * provider, and a tap on the widget title must start MainActivity.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.providers.AuthenticatedEventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleWidgetServiceTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /**
     * Reads the text of a TextView in an inflated row. A missing id makes findViewById return
     * null, and a view of another type makes the cast throw.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theWidgetListsTodaysEventsAfterAnEventsSyncAndATapOpensTheApp() throws Exception {
        Context context = TestSupport.context();
        TestSupport.signIn("jperez", "Alumno.2024");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int widget = shadowOf(manager).createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);
        // The launcher binds the widget's list service and asks its factory for the rows
        Intent intent = new Intent(context, ScheduleWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // The service and its factory get the same intent, so the factory receives the
        // EXTRA_APPWIDGET_ID of the widget created above.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ScheduleWidgetService.class, intent).create().get().onGetViewFactory(intent);
        // onCreate then onDataSetChanged is the order a host uses before asking getCount. Before
        // any sync the provider holds no events, so the count is 0.
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(0, factory.getCount());

        // The manual and expedited extras mark the sync as user-requested and urgent. runSync runs
        // it for the signed-in account on the events authority.
        Bundle forced = new Bundle();
        forced.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        forced.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        TestSupport.runSync(AuthenticatedEventsContentProvider.AUTHORITY, UcursosApi.getInstance(context).getAccount(), forced);
        // Without this reload the factory would still report the empty data from before the sync.
        factory.onDataSetChanged();

        List<String> expected = new ArrayList<>(), rows = new ArrayList<>();
        // getValue() uses ISO numbering, Monday 1 to Sunday 7, so a Wednesday gives 3. The
        // provider's day_of_week must use the same numbering for the filter to match.
        int today = LocalDate.now().getDayOfWeek().getValue();
        // Builds each expected row as "title start - end rooms" in provider order. The row's time
        // view must therefore show "start - end" in one string, and the widget must keep the
        // provider's order.
        try (Cursor c = context.getContentResolver().query(EventsContentProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext())
                if (c.getInt(c.getColumnIndex("day_of_week")) == today)
                    expected.add(c.getString(c.getColumnIndex("title")) + " " + c.getString(c.getColumnIndex("start_time_str"))
                            + " - " + c.getString(c.getColumnIndex("end_time_str")) + " " + c.getString(c.getColumnIndex("rooms")));
        }
        for (int i = 0; i < factory.getCount(); i++) {
            // apply() inflates the RemoteViews into a real view, using a FrameLayout as the parent
            // so the row's layout parameters resolve.
            View row = factory.getViewAt(i).apply(context, new FrameLayout(context));
            rows.add(text(row, R.id.schedule_row_title) + " " + text(row, R.id.schedule_row_time) + " " + text(row, R.id.schedule_row_rooms));
        }
        // Without this check, a day with no events would pass with two empty lists.
        assertFalse(expected.isEmpty());
        assertEquals(expected, rows);

        // The click fires the title's pending intent, and Robolectric records the activity it
        // starts on the application.
        shadowOf(manager).getViewFor(widget).findViewById(R.id.schedule_title).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
