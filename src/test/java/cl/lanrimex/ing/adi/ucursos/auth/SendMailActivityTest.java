/*
 * Fills the username on the send-mail screen, presses send and checks that the dialog shows the
 * server's answer word for word, with the address masked as the server sends it.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SendMailActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @Test
    public void sendMailShowsTheServersMessage() {
        SendMailActivity activity = Robolectric.buildActivity(SendMailActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.send_mail_username)).setText("jperez");
        activity.findViewById(R.id.send_mail_send).performClick();
        assertEquals("Enviamos las instrucciones a j***@example.cl", TestSupport.dialogMessage());
    }
}
