/*
 * Exercises the Firebase messaging service under Robolectric with a signed-in account: a new token
 * must reach the server, and each data message must post exactly one notification whose tap intent
 * leads to the right place. setUp resets shared state through TestSupport and signs in before the
 * service is created, so the service starts with an account. The static helpers data, tapIntent
 * and posted are package-visible, and the Huawei service test reuses them.
 */
package cl.lanrimex.ing.adi.ucursos.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UcursosFirebaseMessagingServiceTest {

    private UcursosFirebaseMessagingService service;

    @Before
    public void setUp() {
        TestSupport.setUp();
        TestSupport.signIn("jperez", "Alumno.2024");
        service = Robolectric.buildService(UcursosFirebaseMessagingService.class).create().get();
    }

    /**
     * Builds a message payload from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key. A repeated key keeps its last value.
     */
    static Map<String, String> data(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        return data;
    }

    /** The one notification posted, and the intent its tap starts. */
    static Intent tapIntent(Notification notification) {
        // Robolectric's shadow of the PendingIntent returns the Intent it was built with, so the
        // test can inspect what a tap would start without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    static Notification posted() {
        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Fails unless exactly one notification is showing, so a message that posts none, or two,
        // fails here rather than on a later check.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void aNewTokenIsRegisteredOnTheServer() {
        service.onNewToken("firebase-token-1");
        // Registration completes asynchronously, so the test waits for GCM_KEY_SYNCED in the GCM
        // preferences before asking the server about the key.
        TestSupport.waitUntil(() -> TestSupport.context().getSharedPreferences("GCM", Context.MODE_PRIVATE).getBoolean("GCM_KEY_SYNCED", false));
        assertEquals("1", TestSupport.api("/usuario/_/mis_canales/ping?key=firebase-token-1"));
    }

    @Test
    public void aMessageIsNotifiedAndOpensItsPage() {
        // The t value must become the content title, and the u value must ride as the u extra of
        // an intent for MainActivity.
        service.onMessageReceived(new RemoteMessage("m1", data("c", "curso.101.foro", "i", "1", "t", "Nuevo mensaje en el foro",
                "d", "Hola a todos", "u", "https://www.u-cursos.cl/curso/101/foro/")));
        Notification notification = posted();
        assertEquals("Nuevo mensaje en el foro", shadowOf(notification).getContentTitle());
        Intent tap = tapIntent(notification);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://www.u-cursos.cl/curso/101/foro/", tap.getStringExtra("u"));
    }

    @Test
    public void theTestPingIsNotified() {
        // A message holding only t set to Ping! is treated as a test ping: the text shown is the
        // test_notification string, and a tap starts a VIEW action instead of MainActivity.
        service.onMessageReceived(new RemoteMessage("m2", data("t", "Ping!")));
        Notification notification = posted();
        assertEquals(service.getString(R.string.test_notification), shadowOf(notification).getContentText());
        assertEquals(Intent.ACTION_VIEW, tapIntent(notification).getAction());
    }
}
