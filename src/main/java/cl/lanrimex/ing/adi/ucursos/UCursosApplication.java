/*
 * Runs once at process start to prepare app-wide settings before any screen appears: it starts
 * crash reporting tagged with the stored campus username, applies the saved theme choice as the
 * default night mode, and then configures the shared UcursosApi instance. The API gets a
 * user-agent provider and a callback that, whenever the API reports a changed hash, asks the sync
 * framework for an immediate sync of the menu elements provider under the user's account.
 */
package cl.lanrimex.ing.adi.ucursos;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosRequestAgent;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosHashChangedCallback;

public class UCursosApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // An absent username yields an empty string, so crash setup always receives a non-null value.
    String userPref = ApplicationUtilities.getPreferences(getApplicationContext()).getString("UCAMPUS_USERNAME", "");
    CrashUtilities.setup(userPref);
    //set theme
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    String utheme = sharedPreferences.getString(this.getString(R.string.preferences_key_theme), this.getString(R.string.preference_theme_default));
    Configuration configuration = getResources().getConfiguration();
    int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    // The night mode is forced only when the saved theme differs from the mode currently in
    // effect; for example DARK while the system is already dark leaves the default untouched, and
    // any value other than DARK, LIGHT or SYSTEM changes nothing.
    if (utheme.equals("DARK") && currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    } else if (utheme.equals("LIGHT") && currentNightMode != Configuration.UI_MODE_NIGHT_NO) {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    } else if (utheme.equals("SYSTEM")) {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
    //end theme

    final UcursosApi api = UcursosApi.getInstance(this);
    // When no API instance is available, neither the user agent nor the hash callback is
    // installed.
    if (api != null) {
      api.setUcursosUserAgent(new UcursosRequestAgent() {
        @Override
        public String getString(Context context) {
          return ApplicationUtilities.getUserAgentApi(context);
        }
      });

      api.setUcursosHashChangedCallback(new UcursosHashChangedCallback() {
        @Override
        public void onUcursosHashChanged(String hash) {
          try {
            // If getAccount throws because no account is present, the exception is swallowed and
            // no sync is requested.
            Account account = UcursosApi.getInstance(UCursosApplication.this).getAccount();
            Bundle bundle = new Bundle();
            // Marking the request both expedited and manual makes it a user-initiated sync that is
            // scheduled ahead of queued ones.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, "cl.lanrimex.ing.adi.ucursos.providers.menuelements", bundle);
          } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException ignored) {

          }
        }
      });
    }
  }
}
