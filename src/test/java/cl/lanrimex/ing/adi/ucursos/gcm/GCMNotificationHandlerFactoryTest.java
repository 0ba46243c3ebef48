/*
 * Checks which notification handler GCMNotificationHandlerFactory picks for each push payload, for
 * both Firebase and HMS messages. handler puts the key-value pairs, through the data helper of the
 * messaging service test, into a Firebase RemoteMessage with id "1" and returns the class of the
 * handler the factory gives.
 */
package cl.lanrimex.ing.adi.ucursos.gcm;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.notifications.NullNotificationHandler;
import cl.lanrimex.ing.adi.ucursos.notifications.UcursosNotificationHandler;
import cl.lanrimex.ing.adi.ucursos.notifications.UrlNotificationHandler;

import static cl.lanrimex.ing.adi.ucursos.gcm.UcursosFirebaseMessagingServiceTest.data;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GCMNotificationHandlerFactoryTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    private static Class<?> handler(String... keyValues) {
        return new GCMNotificationHandlerFactory().getInstance(TestSupport.context(), new RemoteMessage("1", data(keyValues))).getClass();
    }

    @Test
    public void thePayloadChoosesTheHandler() {
        // In order: an empty payload gets the null handler; type url gets the URL handler; any
        // other type is ignored even with a channel and item; no type with c and i gets the
        // channel handler; with only a title, "Ping!" gets the URL handler and another title the
        // null one; an HMS message gets the channel handler too.
        assertEquals(NullNotificationHandler.class, handler());
        assertEquals(UrlNotificationHandler.class, handler("type", "url", "u", "https://www.u-cursos.cl/", "t", "Aviso"));
        assertEquals(NullNotificationHandler.class, handler("type", "otro", "c", "curso.101.foro", "i", "1"));
        assertEquals(UcursosNotificationHandler.class, handler("c", "curso.101.foro", "i", "1"));
        assertEquals(UrlNotificationHandler.class, handler("t", "Ping!"));
        assertEquals(NullNotificationHandler.class, handler("t", "Hola"));
        assertEquals(UcursosNotificationHandler.class, new GCMNotificationHandlerFactory().getInstance(TestSupport.context(),
                new com.huawei.hms.push.RemoteMessage("2", data("c", "curso.101.foro", "i", "1"))).getClass());
    }
}
