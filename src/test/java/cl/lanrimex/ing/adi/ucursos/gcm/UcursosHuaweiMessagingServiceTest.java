/*
 * Checks the Huawei push service the same way as the Firebase one, reusing that test's data,
 * tapIntent and posted helpers. A new token must be synced to the server and stored with type
 * huawei. A message whose type is url must open its address through a VIEW intent.
 */
package cl.lanrimex.ing.adi.ucursos.gcm;

import android.content.Context;
import android.content.Intent;

import com.huawei.hms.push.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cl.lanrimex.ing.adi.ucursos.TestSupport;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UcursosHuaweiMessagingServiceTest {

    private UcursosHuaweiMessagingService service;

    @Before
    public void setUp() {
        TestSupport.setUp();
        TestSupport.signIn("jperez", "Alumno.2024");
        service = Robolectric.buildService(UcursosHuaweiMessagingService.class).create().get();
    }

    @Test
    public void aNewTokenIsRegisteredAsHuawei() {
        service.onNewToken("huawei-token-1");
        TestSupport.waitUntil(() -> TestSupport.context().getSharedPreferences("GCM", Context.MODE_PRIVATE).getBoolean("GCM_KEY_SYNCED", false));
        // Read through GcmUtilities only after the sync flag is set, so the type is checked on the
        // stored registration.
        assertEquals("huawei", GcmUtilities.getType(service));
        assertEquals("1", TestSupport.api("/usuario/_/mis_canales/ping?key=huawei-token-1"));
    }

    @Test
    public void aUrlMessageOpensItsAddress() {
        service.onMessageReceived(new RemoteMessage("h1", UcursosFirebaseMessagingServiceTest.data(
                "type", "url", "t", "Encuesta docente", "u", "https://www.u-cursos.cl/encuesta/")));
        Intent tap = UcursosFirebaseMessagingServiceTest.tapIntent(UcursosFirebaseMessagingServiceTest.posted());
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        // The address travels as the intent's data URI, not as a u extra as in the Firebase case.
        assertEquals("https://www.u-cursos.cl/encuesta/", tap.getDataString());
    }
}
