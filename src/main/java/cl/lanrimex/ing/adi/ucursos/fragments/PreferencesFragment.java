/*
 * Builds the settings screen from an XML resource and wires listeners onto preferences found by
 * string-resource keys: notification test, about, version and theme. The notification test checks
 * connectivity and a stored timestamp, so a ping goes out only when at least 60 seconds have
 * passed since the last recorded one. sendRegistrationTest URL-encodes the stored registration id
 * and pings the backend asynchronously, then saves the attempt time. Theme changes map the chosen
 * value to an AppCompat night mode. Results show as snackbars, and isAdded is checked before each
 * UI step because callbacks can run after the fragment detaches.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import cl.lanrimex.ing.adi.adisnackbarlib.ADISnackbar;
import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.AboutActivity;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PreferencesFragment extends PreferenceFragmentCompat {


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // PreferenceFragmentCompat.onCreate calls this method, so the findPreference lookups below
        // only work after super.onCreate.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         *  GCM - test registration option
         */
        Preference gcmTest = findPreference(
                    getResources().getString(R.string.preferences_key_notifications_test));

        // findPreference returns null when the key is not in the XML, and then no listener is
        // attached.
        if(gcmTest != null) {
            gcmTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(!isAdded()) {
                        return true;
                    }

                    // Time of the last ping attempt in milliseconds. The default 0 makes the
                    // difference huge, so a first test proceeds.
                    long millis = ApplicationUtilities.getPreferences(getActivity())
                            .getLong(
                                    getResources().getString(R.string.preferences_key_notifications_test_time),
                                    0
                            );
                    // Seconds since the last attempt. Example: 45 000 ms ago gives 45, which shows
                    // the wait warning; 60 000 ms gives 60, which sends the test.
                    long difference = (System.currentTimeMillis() - millis) / 1000;

                    // The connection check comes first, so when offline the no-connection error
                    // wins over the wait warning.
                    if (isAdded() && !NetworkUtilities.isConnected(getActivity())) {
                        ADISnackbar.snackbar(
                                R.string.preferences_notifications_test_no_connection,
                                ADISnackbar.Type.ERROR,
                                PreferencesFragment.this
                        );
                    } else if (difference >= 60) {
                        sendRegistrationTest();
                    } else {
                        if(isAdded()) {
                            ADISnackbar.snackbar(
                                    R.string.preferences_notifications_test_wait,
                                    ADISnackbar.Type.WARNING,
                                    PreferencesFragment.this
                            );
                        }
                    }
                    // Returning false leaves the click unhandled, so default preference handling
                    // still runs.
                    return false;
                }
            });
        }

        /**
         *  About option
         */
        Preference about = findPreference(
                getResources().getString(R.string.preferences_key_about)
        );
        if(about != null) {
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(isAdded()) {
                        startActivity(
                            AboutActivity.getNewActivityIntent(getActivity())
                        );
                    }
                    return false;
                }
            });
        }

        /**
         * App version Option
         */
        Preference appVersion = findPreference(
                getResources().getString(R.string.preferences_key_version)
        );
        if(appVersion != null) {
            // The summary line displays the version name from ApplicationUtilities.
            appVersion.setSummary(ApplicationUtilities.getVersionName(getActivity()));
        }


        // appTheme is dereferenced without a null check, so the theme key must be present in the
        // preferences XML.
        final Preference appTheme = findPreference(
                getResources().getString(R.string.preferences_key_theme)
        );

        appTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
              // The stored value, for example "DARK", is mapped by getThemeId.
              String themeName = newValue.toString();
                // setDefaultNightMode applies app-wide, and AppCompat recreates started activities
                // to apply it.
                AppCompatDelegate.setDefaultNightMode(
                            getThemeId(themeName)
                );
                // Returning true lets the new value be saved.
                return true;
            }
        });

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
        if(isAdded()) {
            ApplicationUtilities.secureActivity(getActivity());
        }
	}

    /**
     * Pings the backend with this device's notification registration id and records when the ping
     * was sent. It stops early when detached, when no id is stored or notifications are off, or
     * when encoding fails.
     */
    private void sendRegistrationTest() {
        if(!this.isAdded()) {
            return;
        }

        // check if registrationId available
        final String gcmRegistrationId = GcmUtilities.getRegistrationId(getActivity());
        // An empty id or disabled notifications show an error snackbar on the UI thread, and
        // nothing is sent.
        if(TextUtils.isEmpty(gcmRegistrationId) || !GcmUtilities.areNotificationsToggled(getContext())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!PreferencesFragment.this.isAdded()) {
                        return;
                    }

                    ADISnackbar.snackbar(
                            R.string.preferences_notifications_desactivated,
                            ADISnackbar.Type.ERROR,
                            PreferencesFragment.this
                    );
                }
            });

            return;
        }

        // Encode string
        String encodedKey;
        try {
            // Encoding lets the id travel safely as a query parameter. UTF-8 is a charset every
            // Java platform must support.
            encodedKey = URLEncoder.encode(gcmRegistrationId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The failure is reported with the raw id bytes, and no request is made.
            CrashUtilities.report(e, gcmRegistrationId.getBytes());
            return;
        }

        // ping uCursos backend server
        if(!isAdded()) {
            return;
        }
        // The ping runs asynchronously; success and post-execution callbacks do nothing.
        UcursosApi.getInstance(getActivity()).makeGetRequest(
                        "/usuario/_/mis_canales/ping?key=" + encodedKey
                )
                .asyncExecute(new UcursosApiCallback() {
                    @Override
                    public void onUcursosApiSuccess(byte[] responseObject) {
                        // do nothing
                    }

                    @Override
                    public void onUcursosApiError(final UcursosError ucursosError) {
                        // getActivity returns null once the fragment is detached, so the callback
                        // bails out first.
                        if (!isAdded()) {
                            return;
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Crashlytics gets the stored key and server body only when the
                                // server returned a non-empty response.
                                if (!TextUtils.isEmpty(ucursosError.getServerResponse())) {
                                    FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                                    instance.log("sendRegistrationTest -- Key from memory: " + gcmRegistrationId);
                                    instance.log("sendRegistrationTest -- " + ucursosError.getServerResponse());
                                    instance.recordException(new Exception("Error en ping!"));
                                }

                                // Checked again because this runnable executes later on the UI
                                // thread.
                                if (!isAdded()) {
                                    return;
                                }

                                ADISnackbar.snackbar(
                                        R.string.preferences_notifications_test_error,
                                        ADISnackbar.Type.ERROR,
                                        PreferencesFragment.this
                                );
                            }
                        });
                    }

                    @Override
                    public void onUcursosApiPostExecution() {
                        // do nothing
                    }
                });
        // The timestamp is written as soon as the request is queued, not when it completes, so the
        // 60-second wait counts from the attempt whatever its outcome.
        SharedPreferences.Editor editor =
                ApplicationUtilities.getPreferences(getActivity())
                        .edit();
        editor.putLong(
                getResources().getString(R.string.preferences_key_notifications_test_time),
                System.currentTimeMillis()
        );
        editor.apply();
    }

    /**
     * "DARK" gives MODE_NIGHT_YES and "SYSTEM" gives MODE_NIGHT_FOLLOW_SYSTEM. Any other string
     * falls to MODE_NIGHT_NO.
     */
    private int getThemeId(final String name){
        switch (name) {
            case "DARK":
                return AppCompatDelegate.MODE_NIGHT_YES;
            case "SYSTEM":
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            default:
                return AppCompatDelegate.MODE_NIGHT_NO;
        }
    }
}
