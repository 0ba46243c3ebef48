/*
 * Exercises the preferences screen of a signed-in account. Each test finds a preference by its key
 * string in the fragment under preferences_frame, then either calls its change listener or clicks
 * it. The tests cover the theme switch applied to night mode, the notification test's ping and its
 * wait message on a second click, the error shown for a key the server doesn't know, and the about
 * screen's version text.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    private PreferencesActivity activity;

    @Before
    public void setUp() {
        TestSupport.setUp();
        TestSupport.signIn("jperez", "Alumno.2024");
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    private Preference preference(int key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_frame);
        // Keys are string resources, so the resource is resolved to its string before the lookup.
        return fragment.findPreference(activity.getString(key));
    }

    @Test
    public void theThemeChoiceAppliesAtOnce() {
        // Calling the change listener runs the preference's handler directly: DARK must set night
        // mode on and LIGHT must set it off.
        preference(R.string.preferences_key_theme).callChangeListener("DARK");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        preference(R.string.preferences_key_theme).callChangeListener("LIGHT");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theNotificationTestPingsThenAsksToWait() {
        GcmUtilities.registerKey(activity, "firebase-token-2", "firebase_android");
        // GCM_KEY_SYNCED in the GCM preferences turns true once the server has taken the key, and
        // the test click is made only after that.
        TestSupport.waitUntil(() -> activity.getSharedPreferences("GCM", Context.MODE_PRIVATE).getBoolean("GCM_KEY_SYNCED", false));
        preference(R.string.preferences_key_notifications_test).performClick();
        // The first click pings and shows no snackbar, while a second click right after shows the
        // wait message instead.
        assertNull(TestSupport.snackbarText(activity));
        preference(R.string.preferences_key_notifications_test).performClick();
        assertEquals(activity.getString(R.string.preferences_notifications_test_wait), TestSupport.snackbarText(activity));
    }

    @Test
    public void aKeyTheServerDoesNotKnowFailsTheTest() {
        // A key kept on the device that the server lost
        activity.getSharedPreferences("GCM", Context.MODE_PRIVATE).edit().putString("LAST_GCM_KEY", "firebase-token-3").commit();
        // LAST_GCM_KEY was written without being registered, so the ping finds no such key and the
        // error snackbar is awaited.
        preference(R.string.preferences_key_notifications_test).performClick();
        TestSupport.waitUntil(() -> activity.getString(R.string.preferences_notifications_test_error).equals(TestSupport.snackbarText(activity)));
    }

    @Test
    public void aboutShowsTheVersion() {
        preference(R.string.preferences_key_about).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The version label must match this exact string.
        assertEquals("v1.6_265-android", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
    }
}
