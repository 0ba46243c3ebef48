/*
 * Checks the update prompt on a Robolectric MainActivity. The activity's controller pauses and
 * resumes it, and the only state the test shares with the app is the "updatechecker" shared
 * preferences. Declining the prompt keeps a resume later that day from checking again. Once the
 * stored reminder time is more than a day old, a resume shows a new prompt, and its positive
 * button opens the app's store page.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @Test
    public void newerPublishedVersionOffersTheStoreAndRemindTomorrowWaitsADay() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The stand-in publishes 1.6_266; the app is 1.6_265
        assertTrue(TestSupport.dialogMessage().contains("1.6_266"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the one whose effect the test later undoes through
        // updatechecker_remember_tomorrow, so it must be the choice that stores that reminder
        // time.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Back to the app the same day: no check, no dialog
        controller.pause().resume();
        // The loop runs 20 rounds of 50 ms, about one second in all, and each round both advances
        // the main looper and sleeps real time. A check that posts back from another thread then
        // has a chance to show a dialog before the assertion.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // assertSame passes only if no new dialog was created, since any later prompt would
        // replace the latest dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // The next day (the reminder set 25 hours ago) it asks again
        TestSupport.context().getSharedPreferences("updatechecker", Context.MODE_PRIVATE).edit()
                .putLong("updatechecker_remember_tomorrow", System.currentTimeMillis() / 1000 - 25 * 3600).commit();
        controller.pause().resume();
        // The wait ends as soon as a dialog other than the declined one is shown.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=cl.lanrimex.ing.adi.ucursos",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }
}
