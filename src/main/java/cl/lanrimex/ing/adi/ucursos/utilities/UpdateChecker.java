/*
 * Fetches a remote JSON version descriptor and offers a store link when the device SDK meets the
 * advertised minimum and the installed version code is lower than the advertised one. check reads
 * the last "remember tomorrow" time from private preferences and, if more than 24 hours have
 * passed, makeCheckRequest sends an asynchronous GET. The response goes to checkAndNotify for the
 * version comparison, then to showDialogForUpdate, which posts the dialog to the UI thread. Both
 * dialog buttons store the current time, so checks within the next 24 hours send no request. One
 * instance, and its single HTTP client, is shared through getInstance.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    private static final String LOG_TAG = "UpdateChecker";
    private static final String KEY_UPDATECHECKER = "updatechecker";
    private static final String KEY_VERSION_NAME = "android_version_name";
    private static final String KEY_VERSION_CODE = "android_version_code";
    private static final String KEY_MIN_SDK = "android_min_sdk";
    private static final String KEY_LAST_REMEMBER_TOMORROW = "updatechecker_remember_tomorrow";

    /**
     * In seconds rather than milliseconds, matching the epoch-second timestamps compared in check:
     * 60 * 60 * 24 = 86400.
     */
    private static final long DELTA_24H = 60 * 60 * 24;

    private static final String GOOGLE_PLAY_URI = "market://details?id=%s";
    private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=%s";
    private static final String CHECK_URL_STRING = "https://www.campus-portal.example/api/0/kernel/version.json";

    /**
     * Created lazily on the first getInstance call and then returned to every caller, so the
     * OkHttpClient is reused across checks.
     */
    private static UpdateChecker INSTANCE;

    private OkHttpClient okHttpClient;

    private UpdateChecker() {
        this.okHttpClient = new OkHttpClient();
    }

    public static UpdateChecker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UpdateChecker();
        }
        return INSTANCE;
    }

    public void check(final ActivityRunningInterface activityRunning) {
        SharedPreferences pref = getSharedPreferences(activityRunning);
        if (pref == null) return;

        // A missing key defaults to 0, so any current time exceeds the window and the first check
        // always sends a request. Example: stored 1000, now 87401, difference 86401 > 86400, so a
        // request is made; a difference of exactly 86400 does not.
        long remember = pref.getLong(KEY_LAST_REMEMBER_TOMORROW, 0);
        long current_time = System.currentTimeMillis() / 1000L;
        if (current_time - remember > DELTA_24H) {
            makeCheckRequest(activityRunning);
        }
    }

    private void makeCheckRequest(final ActivityRunningInterface activityRunning) {
        // Returns without storing anything, so a later check call tries again.
        if (activityRunning.getActivity() == null || !NetworkUtilities.isConnected(activityRunning.getActivity())) {
            return;
        }

        Request request = new Request.Builder()
                .addHeader("User-Agent", ApplicationUtilities.getUserAgentApi(activityRunning.getActivity().getApplicationContext()))
                .url(CHECK_URL_STRING)
                .build();

        // The callback runs off the UI thread. A failure is only logged and leaves the stored
        // timestamp unchanged.
        this.okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(LOG_TAG, "HTTP Request onFailure");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // string() consumes the body, while the unsuccessful branch closes it
                        // explicitly because it is never read. Read or parse errors are swallowed,
                        // so no dialog appears.
                        JSONObject responseJson = new JSONObject(response.body().string());
                        checkAndNotify(activityRunning, responseJson);
                    } else {
                        response.body().close();
                    }
                } catch (IOException | JSONException e) {
                    //silenced
                }
            }
        });
    }

    private static void checkAndNotify(final ActivityRunningInterface activityRunning, JSONObject update) {
        if (activityRunning.getActivity() == null) {
            return;
        }

        int sdk = Build.VERSION.SDK_INT;
        int actualVersionCode = ApplicationUtilities.getVersionCode(activityRunning.getActivity().getApplicationContext());
        String versionName = ApplicationUtilities.getVersionName(activityRunning.getActivity().getApplicationContext());
        // Missing keys make the test fail: an absent minimum SDK defaults to Integer.MAX_VALUE and
        // an absent version code to Integer.MIN_VALUE. Example: SDK 30, minimum 21, installed code
        // 120, remote code 125 gives a dialog.
        if (sdk >= update.optInt(KEY_MIN_SDK, Integer.MAX_VALUE) && actualVersionCode < update.optInt(KEY_VERSION_CODE, Integer.MIN_VALUE)) {
            // The local name loses a trailing "-android" and a leading "v", so "v3.2.1-android" is
            // shown as "3.2.1" beside the remote name.
            showDialogForUpdate(activityRunning, String.format(Locale.getDefault(), activityRunning.getActivity().getApplicationContext().getString(R.string.updatechecker_new_version), versionName.replaceAll("-android$", "").replaceAll("^v", ""), update.optString(KEY_VERSION_NAME)));
        }
    }

    private static void rememberTomorrow(final ActivityRunningInterface activityRunning) {
        SharedPreferences pref = getSharedPreferences(activityRunning);
        if (pref == null) return;

        // Stores epoch seconds, the same unit that check subtracts from the current time.
        pref.edit().putLong(KEY_LAST_REMEMBER_TOMORROW, System.currentTimeMillis() / 1000L).apply();
    }

    private static void showDialogForUpdate(final ActivityRunningInterface activityRunning, String message) {

        if (!activityRunning.isActivityRunning() || activityRunning.getActivity() == null || activityRunning.getActivity().isFinishing())
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activityRunning.getActivity());

        // Only the builder is prepared here on the caller's thread; creating and showing the
        // dialog is deferred to the UI thread below.
        builder.setMessage(message).setTitle("U-Cursos").setPositiveButton(activityRunning.getActivity().getApplicationContext().getString(R.string.updatechecker_go_to_playstore), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                rememberTomorrow(activityRunning);
                final String appPackageName = activityRunning.getActivity().getApplicationContext().getPackageName();
                try {
                    // The market: URI is tried first; when no app handles it,
                    // ActivityNotFoundException falls back to the https store page.
                    activityRunning.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(), GOOGLE_PLAY_URI, appPackageName))));
                } catch (ActivityNotFoundException anfe) {
                    activityRunning.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(), GOOGLE_PLAY_URL, appPackageName))));
                }
            }
        }).setNegativeButton(activityRunning.getActivity().getString(R.string.updatechecker_remember_tomorrow), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                rememberTomorrow(activityRunning);
            }
        });

        // The state check is repeated inside the runnable because the activity may stop or finish
        // before the posted work runs.
        activityRunning.getActivity().runOnUiThread(new Runnable() {
            public void run() {

                if (!activityRunning.isActivityRunning() || activityRunning.getActivity() == null || activityRunning.getActivity().isFinishing())
                    return;

                AlertDialog dialog = builder.create();
                // The dialog is handed to the running interface before it is shown.
                activityRunning.putDialog(dialog);
                dialog.show();
            }
        });
    }

    private static SharedPreferences getSharedPreferences(ActivityRunningInterface activityRunning) {
        if (activityRunning.getActivity() == null) return null;
        // Uses the application context, so every activity reads and writes the same preferences
        // file. A null return makes check and rememberTomorrow return early.
        return activityRunning.getActivity().getApplicationContext().getSharedPreferences(KEY_UPDATECHECKER, Context.MODE_PRIVATE);
    }
}
