/*
 * Drives UcursosNotificationHandler directly with message maps, checking quiet hours, vibration
 * and sound against the preferences. It also checks how successive messages merge into one grouped
 * notification, and that pushed messages stored as feeds keep their message ids across a reload.
 * Handlers share state through the UcursosNotificationsCenter singleton, which setUp clears so
 * each test counts messages from zero. Tests that shift the default time zone rely on tearDown to
 * restore the zone captured when the test instance was built.
 */
package cl.lanrimex.ing.adi.ucursos.notifications;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UcursosNotificationHandlerTest {

    /**
     * Captured before any test changes it. tearDown puts it back so that a shifted zone cannot
     * leak into later tests in the same JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TestSupport.setUp();
        UcursosNotificationsCenter.getInstance(TestSupport.context()).clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds and processes forum message number n, stored under message_id mn, as the restart test
     * checks. Fails the test if process() returns false.
     */
    private static UcursosNotificationHandler received(int n) {
        Map<String, String> msg = new HashMap<>();
        msg.put("message_id", "m" + n);
        msg.put("c", "curso.101.foro");
        msg.put("i", "1");
        msg.put("t", "Mensaje " + n);
        msg.put("d", "Texto " + n);
        msg.put("u", "https://www.u-cursos.cl/curso/101/foro/" + n);
        UcursosNotificationHandler handler = new UcursosNotificationHandler(TestSupport.context(), msg);
        assertTrue(handler.process());
        return handler;
    }

    /** A default time zone, of whole hours, in which the local hour now is the one given. */
    private static void localHour(int hour) {
        // The current UTC hour: epoch milliseconds divided by 3600000 ms per hour, modulo 24.
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        // Hours to add to UTC, folded into 0..23 even when hour - utcHour is negative. For hour 3
        // at UTC hour 20, (3 - 20) % 24 is -17; adding 24 gives 7, and modulo 24 leaves 7.
        long offset = ((hour - utcHour) % 24 + 24) % 24;
        // Offsets above 12 become negative, keeping the zone within -11..+12 hours. An offset of 7
        // stays +7, while 20 becomes -4.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 ? offset - 24 : offset) * 3600000, "local"));
    }

    private static void preference(int key, boolean value) {
        // commit() writes synchronously, so the handler sees the new value on its next read.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
                .putBoolean(TestSupport.context().getString(key), value).commit();
    }

    @Test
    public void quietTimeAndVibrationFollowThePreferences() {
        UcursosNotificationHandler handler = received(1);
        localHour(3);
        // While the quiet-time preference is unset, no hour counts as quiet.
        assertFalse(handler.isInQuietTime());
        preference(R.string.preferences_key_notifications_quiet_time, true);
        // With the preference on, 3 a.m. local is inside the quiet window. Noon, checked below, is
        // outside it.
        assertTrue(handler.isInQuietTime());
        // Silent: as a group summary it leaves alerting to the group's children
        assertEquals(NotificationCompat.GROUP_ALERT_CHILDREN, NotificationCompat.getGroupAlertBehavior(handler.getNotification()));
        localHour(12);
        assertFalse(handler.isInQuietTime());

        // Vibration is on when its preference has never been set.
        assertTrue(handler.vibrate());
        preference(R.string.preferences_key_notifications_vibrate, false);
        assertFalse(handler.vibrate());
    }

    @Test
    public void severalMessagesAreGroupedNewestFirst() {
        UcursosNotificationHandler handler = null;
        // Six messages in a row go through the one shared center, so the last handler sees all
        // six.
        for (int n = 1; n <= 6; n++) handler = received(n);
        Notification six = handler.getNotification();
        // The expanded title counts every merged message. The summary counts only those beyond the
        // lines shown: six messages give one more, so five lines are listed.
        assertEquals(TestSupport.context().getString(R.string.app_name) + ": 6 novedades", six.extras.getString(NotificationCompat.EXTRA_TITLE_BIG));
        assertEquals("y 1 novedad más", six.extras.getString(NotificationCompat.EXTRA_SUMMARY_TEXT));
        // A message within 1.5 s of the previous one makes no sound
        assertFalse(handler.sound());

        handler = received(7);
        Notification seven = handler.getNotification();
        CharSequence[] lines = seven.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
        // Only the five newest messages are listed, newest first. Seven messages show 7 down to 3
        // and leave 2 for the summary line.
        assertEquals(5, lines.length);
        assertEquals("Mensaje 7", lines[0].toString());
        assertEquals("Mensaje 3", lines[4].toString());
        assertEquals("y 2 novedades más", seven.extras.getString(NotificationCompat.EXTRA_SUMMARY_TEXT));
        Intent tap = handler.getNotificationIntent();
        // For a group, the tap no longer points at one message's page. It carries no u and opens
        // the usuario.usuario.mis_canales channel.
        assertNull(tap.getStringExtra("u"));
        assertEquals("usuario.usuario.mis_canales", tap.getStringExtra("c"));
    }

    @Test
    public void storedMessagesKeepTheirIdsAfterARestart() {
        received(1);
        // Received after the reload, m2 must join m1 among the push rows rather than replace or
        // renumber it.
        TestSupport.setUp(); // a new process: the center is loaded again from the stored feeds
        received(2);
        // The push path of the feeds provider lists the rows that arrived by push.
        Uri push = FeedsContentProvider.CONTENT_URI.buildUpon().appendPath("push").build();
        List<String> ids = new ArrayList<>();
        try (Cursor c = TestSupport.context().getContentResolver().query(push, null, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getString(c.getColumnIndex("feed_id")));
        }
        assertEquals(new HashSet<>(Arrays.asList("m1", "m2")), new HashSet<>(ids));
        // seen=0 narrows the query to unseen rows. Both messages must still be unseen after the
        // reload.
        try (Cursor c = TestSupport.context().getContentResolver().query(push.buildUpon().appendQueryParameter("seen", "0").build(), null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }
}
