/*
 * Checks how MainActivity and SyncAdapterUtilities set up sync scheduling for the signed-in
 * account. Building the main screen turns on automatic and periodic syncs for both timetable
 * authorities, and removes automatic and periodic syncing of feeds left from before. An update
 * flagged with setUpdate leads to one forced sync request the next time the activity resumes, and
 * to no request once that sync has run.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.providers.AuthenticatedEventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterUtilitiesTest {

    private static final String FEEDS = FeedsContentProvider.AUTHORITY, EVENTS = EventsContentProvider.AUTHORITY,
            AUTHENTICATED_EVENTS = AuthenticatedEventsContentProvider.AUTHORITY;
    private Account account;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        TestSupport.signIn("jperez", "Alumno.2024");
        account = UcursosApi.getInstance(TestSupport.context()).getAccount();
    }

    /**
     * Periods, in seconds, of every periodic sync registered for the authority on this account.
     */
    private List<Long> periods(String authority) {
        List<Long> periods = new ArrayList<>();
        for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, authority)) periods.add(sync.period);
        return periods;
    }

    @Test
    public void mainScreenSchedulesTheTimetableSyncsAndStopsTheFeedsOne() {
        // Left by an earlier version: feeds synced automatically
        ContentResolver.setSyncAutomatically(account, FEEDS, true);
        ContentResolver.addPeriodicSync(account, FEEDS, new Bundle(), 3600);
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(ContentResolver.getSyncAutomatically(account, EVENTS));
        // Daily: 86400 s.
        assertEquals(Arrays.asList(86400L), periods(EVENTS));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHENTICATED_EVENTS));
        // Every 180000 s, which is 50 hours.
        assertEquals(Arrays.asList(180000L), periods(AUTHENTICATED_EVENTS));
        // Both the automatic flag and the hourly periodic sync set above are gone.
        assertFalse(ContentResolver.getSyncAutomatically(account, FEEDS));
        assertEquals(Collections.emptyList(), periods(FEEDS));
    }

    @Test
    public void aPendingUpdateIsSyncedForcedOnceTheAppComesBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric's record of sync requests for the authority, read again after each resume.
        ShadowContentResolver.Status events = ShadowContentResolver.getStatus(account, EVENTS, true);
        SyncAdapterUtilities.setUpdate(TestSupport.context(), EVENTS);
        // The pending update is acted on when the activity comes back, so a pause and resume
        // triggers it.
        controller.pause().resume();
        assertEquals(1, events.syncRequests);
        // The request's extras must mark it as forced, as SyncAdapterUtilities.isSyncForced reads
        // them.
        assertTrue(SyncAdapterUtilities.isSyncForced(events.syncExtras));

        TestSupport.runRequestedSync(EVENTS);
        controller.pause().resume();
        // Once the requested sync has run, the next resume asks for nothing, so the pending update
        // is not repeated.
        assertEquals(0, events.syncRequests);
    }
}
