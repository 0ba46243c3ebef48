/*
 * Shows the about screen, filling its version text with the name that
 * ApplicationUtilities.getVersionName returns for this activity; other screens open it with the
 * intent from getNewActivityIntent.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;

/**
 * Muestra el nombre y la versión de la aplicación.
 */
public class AboutActivity extends AppCompatActivity {

    public static Intent getNewActivityIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before findViewById, otherwise the version view lookup finds
        // nothing and setText fails.
        setContentView(R.layout.activity_about);
        setTitle(R.string.preferences_about_title);

        TextView version = (TextView) findViewById(R.id.about_version);
        version.setText(ApplicationUtilities.getVersionName(this));
    }
}
