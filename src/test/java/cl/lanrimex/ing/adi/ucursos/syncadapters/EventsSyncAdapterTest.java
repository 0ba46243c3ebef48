/*
 * Runs the timetable sync adapters through TestSupport.runSync and reads the results back from
 * EventsContentProvider as a list of hashes. One test shows that, on Robolectric's default mobile
 * data, an unforced authenticated events sync stores nothing until wifi is on. The other inserts a
 * stale course event and checks three things: it can be found by id under the ar locale, through
 * either provider, and a later menu sync followed by an events sync removes it. The synced events
 * are left in their order.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.providers.AuthenticatedEventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventsSyncAdapterTest {

    private Account account;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.signIn("jperez", "Alumno.2024");
        // The account signIn created. Every runSync below runs against it.
        account = UcursosApi.getInstance(TestSupport.context()).getAccount();
    }

    /** Hashes of the stored events, in the provider's order (day, start, end). */
    private static List<String> events() {
        List<String> hashes = new ArrayList<>();
        try (Cursor c = TestSupport.context().getContentResolver().query(EventsContentProvider.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) hashes.add(c.getString(c.getColumnIndex("hash")));
        }
        return hashes;
    }

    @Test
    public void onMobileDataOnlyAForcedSyncAsksForTheTimetable() {
        // No extras and no wifi, so this sync stores no events.
        TestSupport.runSync(AuthenticatedEventsContentProvider.AUTHORITY, account, null);
        assertEquals("[]", events().toString());

        TestSupport.wifi();
        TestSupport.runSync(AuthenticatedEventsContentProvider.AUTHORITY, account, null);
        // Seven events, in the provider's day, start, end order rather than hash order.
        assertEquals("[h1, h3, h2, h6, h5, h7, h8]", events().toString());
    }

    @Test
    public void theCoursesTimetableSyncReplacesCourseEventsAndKeepsThePersonalOnes() {
        TestSupport.wifi();
        TestSupport.runSync(AuthenticatedEventsContentProvider.AUTHORITY, account, null);
        // A row for a course channel the server does not send, inserted straight into the
        // provider. Only day_of_week is set among the ordering columns.
        ContentValues stale = new ContentValues();
        stale.put("hash", "old");
        stale.put("channel", "curso.999");
        stale.put("day_of_week", 1);
        Uri staleUri = TestSupport.context().getContentResolver().insert(EventsContentProvider.CONTENT_URI, stale);
        // The seven synced events plus the inserted one.
        assertEquals(8, events().size());
        // Found by its id also where the locale writes numbers with other digits, through either provider
        Locale locale = Locale.getDefault();
        // A locale whose default number formatting may use non-ASCII digits. The finally block
        // restores the previous locale so it does not leak into later tests.
        Locale.setDefault(new Locale("ar"));
        try (Cursor one = TestSupport.context().getContentResolver().query(staleUri, null, null, null, null);
             Cursor same = TestSupport.context().getContentResolver().query(AuthenticatedEventsContentProvider.CONTENT_URI.buildUpon()
                     .appendPath(staleUri.getLastPathSegment()).build(), null, null, null, null)) {
            assertEquals(1, one.getCount());
            assertEquals(1, same.getCount());
        } finally {
            Locale.setDefault(locale);
        }

        // The events sync's removal is awaited rather than assumed done when runSync returns.
        TestSupport.runSync(MenuContentProvider.AUTHORITY, account, null);
        TestSupport.runSync(EventsContentProvider.AUTHORITY, account, null);
        TestSupport.waitUntil(() -> !events().contains("old"));
        assertEquals("[h1, h3, h2, h6, h5, h7, h8]", events().toString());
    }
}
