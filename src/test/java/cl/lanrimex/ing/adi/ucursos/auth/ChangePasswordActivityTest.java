/*
 * Tests the change-password screen against the server's answers. A helper fills the username,
 * current, new and repeated password fields and presses send, and each test reads the dialog that
 * shows the server's message. Signing in afterwards with the new or the old password shows whether
 * the change took effect on the server.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    private ChangePasswordActivity change(String current, String newPassword) {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.change_password_username)).setText("jperez");
        ((TextView) activity.findViewById(R.id.change_password_current)).setText(current);
        ((TextView) activity.findViewById(R.id.change_password_new)).setText(newPassword);
        ((TextView) activity.findViewById(R.id.change_password_repeat)).setText(newPassword);
        // The new password goes in both the new and repeat fields, so a mismatch between them is
        // never what is tested.
        activity.findViewById(R.id.change_password_send).performClick();
        return activity;
    }

    @Test
    public void changedPasswordShowsTheServersMessageAndSignsInFromThen() {
        ChangePasswordActivity activity = change("Alumno.2024", "Nueva.2025");
        assertEquals("Tu contraseña fue cambiada", TestSupport.dialogMessage());

        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the dialog after a success must finish the activity.
        TestSupport.waitUntil(activity::isFinishing);
        TestSupport.signIn("jperez", "Nueva.2025");
    }

    @Test
    public void refusedChangeShowsTheServersMessage() {
        ChangePasswordActivity activity = change("equivocada", "Nueva.2025");
        assertEquals("La contraseña actual no es correcta", TestSupport.dialogMessage());
        // After a refusal the send button is enabled again, so the user can retry.
        assertTrue(activity.findViewById(R.id.change_password_send).isEnabled());
        TestSupport.signIn("jperez", "Alumno.2024");
    }
}
