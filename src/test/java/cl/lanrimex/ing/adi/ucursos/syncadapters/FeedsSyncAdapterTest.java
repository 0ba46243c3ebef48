/*
 * Checks the feeds sync adapter against the server through FeedsContentProvider, reading rows back
 * as feed_id:seen, newest first. It covers three cases: a second sync that asks only for feeds
 * newer than those held, a pushed feed dated far in the future that must not hold back the next
 * sync, and a sync with no active network that fetches nothing.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedsSyncAdapterTest {

    private Account account;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.signIn("jperez", "Alumno.2024");
        account = UcursosApi.getInstance(TestSupport.context()).getAccount();
    }

    /** Stored feeds, newest first, as "feed_id:seen". */
    private static List<String> feeds() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = TestSupport.context().getContentResolver().query(FeedsContentProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndex("feed_id")) + ":" + c.getString(c.getColumnIndex("seen")));
        }
        return rows;
    }

    @Test
    public void aSecondSyncAsksOnlyForNewerFeedsAndMarksReadChannelsSeen() {
        TestSupport.runSync(FeedsContentProvider.AUTHORITY, account, null);
        // A first sync on an empty table fetches all three feeds, none of them seen.
        assertEquals("[1003:0, 1002:0, 1001:0]", feeds().toString());

        // Dropped here, an older feed comes back only if the sync asks for all of them
        TestSupport.context().getContentResolver().delete(FeedsContentProvider.CONTENT_URI, "feed_id = ?", new String[]{"1001"});
        // Marks the channel read on the server. After the next sync, 1003 reads as seen and 1002
        // stays unseen.
        TestSupport.api("/usuario/_/mis_canales/leer?canal=curso.102.novedades");
        TestSupport.runSync(FeedsContentProvider.AUTHORITY, account, null);

        // 1001 stays gone, so the second sync asked only for newer feeds, and read state came back
        // for the feeds it already held.
        assertEquals("[1003:1, 1002:0]", feeds().toString());
    }

    @Test
    public void aNewerFeedFromPushDoesNotHoldBackTheSyncThatReplacesIt() {
        // A row flagged from_push with a date far ahead. If that date were taken as the newest
        // held, the sync would ask for nothing newer and fetch none.
        ContentValues push = new ContentValues();
        push.put("feed_id", "p1");
        push.put("date", "2099-01-01T00:00:00-0300");
        push.put("seen", 0);
        push.put("from_push", 1);
        TestSupport.context().getContentResolver().bulkInsert(FeedsContentProvider.CONTENT_URI, new ContentValues[]{push});

        TestSupport.runSync(FeedsContentProvider.AUTHORITY, account, null);
        // The pushed row is gone and all three server feeds are stored, so the sync replaced it
        // rather than asking only for feeds after its date.
        assertEquals("[1003:0, 1002:0, 1001:0]", feeds().toString());
    }

    @Test
    public void offlineTheSyncAsksNothing() {
        ConnectivityManager cm = (ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all, unlike the mobile-data default.
        shadowOf(cm).setActiveNetworkInfo(null);
        TestSupport.runSync(FeedsContentProvider.AUTHORITY, account, null);
        assertEquals("[]", feeds().toString());
    }
}
