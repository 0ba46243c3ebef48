/*
 * Drives the channel settings screen against the server's answers. After signing in and syncing
 * the feeds, the test finds the rows' checkboxes and unchecks one channel. It then checks that the
 * feeds table keeps only the other channel's rows, both at once and after a later feed sync. A
 * side check binds a reused list row to an entry that has no icon.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.adapters.ChannelsSettingsAdapter;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChannelsSettingsActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** The checkbox of the shown row titled {@code title}, once the subscriptions have loaded. */
    private static CheckBox checkbox(ChannelsSettingsActivity activity, String title) {
        StickyListHeadersListView list = activity.findViewById(R.id.channels_settings_list);
        // Rows are looked up only once the wrapped list has three children, so a lookup made
        // before the subscriptions' answer arrives doesn't search an empty list.
        TestSupport.waitUntil(() -> list.getWrappedList().getChildCount() == 3);
        ListView rows = list.getWrappedList();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Titles are matched exactly, and only rows laid out as children are searched, so a
            // title not currently shown ends in the AssertionError below.
            if (title.equals(((TextView) row.findViewById(R.id.channel_title)).getText().toString()))
                return row.findViewById(R.id.channel_checkbox);
        }
        throw new AssertionError("no row " + title);
    }

    /** The timeline's feeds are those of the one channel left subscribed. */
    private static void assertOnlyCalculusFeeds() {
        try (Cursor c = TestSupport.context().getContentResolver().query(FeedsContentProvider.CONTENT_URI, null, null, null, null)) {
            // Two feed rows are expected and each must belong to channel curso.101, so any feed of
            // the unchecked channel left in the table fails here.
            assertEquals(2, c.getCount());
            while (c.moveToNext()) assertEquals("curso.101", c.getString(c.getColumnIndex("channel")));
        }
    }

    @Test
    public void uncheckingAChannelUnsubscribesItDropsItsFeedsAndTheFeedSyncLeavesItOut() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        // The feed sync runs first so the feeds table holds both channels' feeds before anything
        // is unchecked.
        TestSupport.runSync(FeedsContentProvider.AUTHORITY, UcursosApi.getInstance(TestSupport.context()).getAccount(), null);
        ChannelsSettingsActivity activity = Robolectric.buildActivity(ChannelsSettingsActivity.class).setup().get();
        CheckBox programming = checkbox(activity, "Programación");
        assertTrue(programming.isChecked());
        assertFalse(checkbox(activity, "Centro de Estudiantes").isChecked());

        // The wait below polls the adapter's second item, the unchecked channel's entry, until its
        // estado becomes 0, which marks the server's answer as applied.
        programming.performClick();
        StickyListHeadersListView list = activity.findViewById(R.id.channels_settings_list);
        TestSupport.waitUntil(() -> ((JSONObject) list.getAdapter().getItem(1)).getInt("estado") == 0);
        assertOnlyCalculusFeeds();

        // A row that showed a channel's icon shows none for a channel without one
        ChannelsSettingsAdapter adapter = (ChannelsSettingsAdapter) list.getAdapter();
        // Binding position 0 with no convertView gives a fresh row; its icon load is awaited so
        // the row holds a drawable before it is reused.
        View row = adapter.getView(0, null, list.getWrappedList());
        ImageView icon = row.findViewById(R.id.channel_icon);
        TestSupport.waitUntil(() -> icon.getDrawable() != null);
        adapter.add(new JSONObject().put("t", "Otros").put("servicio", "Sin ícono").put("estado", 1));
        // Passing the old row as convertView reuses it for the new iconless entry, and the icon
        // must be cleared rather than kept from the earlier binding.
        adapter.getView(adapter.getCount() - 1, row, list.getWrappedList());
        assertNull(icon.getDrawable());

        // The server's next answer shows it unchecked
        assertFalse(checkbox(Robolectric.buildActivity(ChannelsSettingsActivity.class).setup().get(), "Programación").isChecked());
        // A second feed sync must not bring the unsubscribed channel's feeds back.
        TestSupport.runSync(FeedsContentProvider.AUTHORITY, UcursosApi.getInstance(TestSupport.context()).getAccount(), null);
        assertOnlyCalculusFeeds();
    }
}
