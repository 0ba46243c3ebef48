/*
 * Checks that creating the application applies the theme preference: the value DARK sets
 * AppCompat's default night mode to MODE_NIGHT_YES.
 */
package cl.lanrimex.ing.adi.ucursos;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UCursosApplicationTest {

    @Before
    public void setUp() {
        // This already ran onCreate with the default theme, so after the preference is written,
        // onCreate has to run again.
        TestSupport.setUp();
    }

    @Test
    public void theThemePreferenceSetsTheNightMode() {
        Context context = TestSupport.context();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.preferences_key_theme), "DARK").commit();
        // The system creates the application
        ((UCursosApplication) context).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Back to the default theme's mode: the mode outlives the test
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
