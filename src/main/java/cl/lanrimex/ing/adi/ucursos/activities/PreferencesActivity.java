package cl.lanrimex.ing.adi.ucursos.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.fragments.PreferencesFragment;

/**
 * Muestra las preferencias de la aplicación (PreferencesFragment); se abre desde el ítem
 * ucursos.preferencias del menú.
 */
public class PreferencesActivity extends AppCompatActivity {

    public static Intent getNewActivityIntent(Context context) {
        return new Intent(context, PreferencesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        setTitle(R.string.preferences);

        // Tras recrearse (p. ej. al cambiar el tema) el fragment ya restaurado se mantiene.
        if (savedInstanceState == null) {
            // Only on the first creation; a second replace after recreation would put a new
            // fragment over the restored one.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preferences_frame, new PreferencesFragment())
                    .commit();
        }
    }
}
