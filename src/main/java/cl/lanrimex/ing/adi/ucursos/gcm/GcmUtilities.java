/*
 * Keeps the current push token, its provider type, a synced flag and a notifications flag in a
 * private SharedPreferences file, and syncs the token with the server's channel endpoints.
 * registerKey stores the new token first and then posts it, adding the previous token as oldkey
 * when it changed; unregisterKey posts the stored token for removal. Each request's outcome sets
 * the two flags and ends with a local broadcast carrying an error boolean. checkTokenSynced
 * re-sends a stored token whose last sync did not succeed. Token reads and writes are synchronized
 * on the class.
 */
package cl.lanrimex.ing.adi.ucursos.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;

import java.util.HashMap;
import java.util.Map;

public class GcmUtilities {

	// Preferences names
	private static final String PREFERENCES_NAME = "GCM";
	private static final String
		KEY_CURRENT_GCM_KEY = "LAST_GCM_KEY",
		KEY_CURRENT_TYPE = "LAST_KEY_TYPE",
		KEY_CURRENT_GCM_APP_VERSION = "CURRENT_GCM_APP_VERSION",
		KEY_CURRENT_GCM_KEY_DATE = "LAST_GCM_KEY_DATE",
		KEY_GCM_KEY_SYNCED = "GCM_KEY_SYNCED",
		KEY_TOGGLE_NOTIFICATIONS = "TOGGLE_NOTIFICATIONS";

	/**
	 * Local broadcast action sent after every register or unregister request; its boolean extra
	 * named error says whether that request failed.
	 */
	public static final String
		ERROR_UPDATING_KEY = "cl.lanrimex.ing.adi.ucursos.ERROR_UPDATING_KEY";

	/**
	 * Gives null rather than an empty string when no token has been stored.
	 */
	public static String getRegistrationId(Context context) {
		synchronized (GcmUtilities.class) {
			String key = getPreferences(context).getString(KEY_CURRENT_GCM_KEY, "");

			if (TextUtils.isEmpty(key))
				return null;

			return key;
		}
	}

	/**
	 * Falls back to firebase_android when no type was stored, the same type the Firebase service
	 * registers with.
	 */
	public static String getType(Context context) {
		synchronized (GcmUtilities.class) {
			SharedPreferences sp = getPreferences(context);
			String type = sp.getString(KEY_CURRENT_TYPE, "");

			if (TextUtils.isEmpty(type)) {
				type = "firebase_android";
			}
			return type;
		}
	}

	/**
	 * Also records the app version code and the store time; the notifications flag is seeded to
	 * true only when it has no value yet, so an existing value survives a token refresh.
	 */
	private static void storeRegistrationId(@NonNull Context context, @NonNull String registrationId, @NonNull String type) {
		synchronized (GcmUtilities.class) {
			SharedPreferences sp = getPreferences(context);

			int appVersion = ApplicationUtilities.getVersionCode(context);
			SharedPreferences.Editor editor = sp.edit();

			editor.putString(KEY_CURRENT_GCM_KEY, registrationId);
			editor.putString(KEY_CURRENT_TYPE, type);
			editor.putInt(KEY_CURRENT_GCM_APP_VERSION, appVersion);
			editor.putLong(KEY_CURRENT_GCM_KEY_DATE, System.currentTimeMillis());

			if (!sp.contains(KEY_TOGGLE_NOTIFICATIONS)) {
				editor.putBoolean(KEY_TOGGLE_NOTIFICATIONS, true);
			}
			editor.apply();
		}
	}

	/**
	 * Unset means enabled; a null context reads as disabled.
	 */
	public static boolean areNotificationsToggled(Context context) {
		if (context == null) {
			return false;
		}

		return getPreferences(context).getBoolean(KEY_TOGGLE_NOTIFICATIONS, true);
	}

	private static void setToggleNotifications(Context context, boolean toggled) {
		if (context == null) {
			return;
		}

		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean(KEY_TOGGLE_NOTIFICATIONS, toggled);
		editor.apply();
	}

	/**
	 * Does nothing without a stored token; otherwise re-registers the stored token and type, for
	 * example after a failed request left the synced flag false.
	 */
	public static void checkTokenSynced(Context context) {
		String last_key = getRegistrationId(context);
		String type = getType(context);

		if (!TextUtils.isEmpty(last_key) && !isTokenSynced(context)) {
			registerKey(context, last_key, type);
		}
	}

	private static boolean isTokenSynced(Context context) {
		if (context == null) {
			return false;
		}

		return getPreferences(context).getBoolean(KEY_GCM_KEY_SYNCED, false);
	}

	public static void setTokenSynced(Context context, boolean synced) {
		if (context == null) {
			return;
		}

		getPreferences(context).edit().putBoolean(KEY_GCM_KEY_SYNCED, synced).apply();
	}

	/**
	 * Success needs a body of exactly 1, which turns notifications off and marks the state synced;
	 * any other body while a token was stored, or a request error, marks it unsynced and sets
	 * error.
	 */
	public static void unregisterKey(final Context context) {
		final String key = getRegistrationId(context);
		final String type = getType(context);
		final Map<String, String> params = new HashMap<>();

		params.put("tipo", type);
		params.put("key", key);

		UcursosApi.getInstance(context)
				.makePostRequest("/usuario/_/mis_canales/desregistrar", params)
				.asyncExecute(new UcursosApiCallback() {

					private boolean error = false;

					@Override
					public void onUcursosApiSuccess(byte[] result) {
						// The body is decoded with the platform default charset and compared
						// whole, so 1 followed by a newline counts as failure.
						if(new String(result).equals("1")) {
							GcmUtilities.setToggleNotifications(context, false);
							GcmUtilities.setTokenSynced(context, true);
						} else {
							if (key != null) {
								error = true;
								GcmUtilities.setTokenSynced(context, false);
							}
						}
					}

					@Override
					public void onUcursosApiError(UcursosError error) {
						GcmUtilities.setTokenSynced(context, false);
						this.error = true;
					}

					@Override
					public void onUcursosApiPostExecution() {
						// Runs after either callback, so listeners hear about every attempt; error
						// is still false after a success.
						Intent intent = new Intent();
						intent.setAction(ERROR_UPDATING_KEY);
						intent.putExtra("error", error);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				});
	}

	/**
	 * Because the token is stored before posting, it becomes the local current token even if the
	 * post fails; the synced flag then stays false so checkTokenSynced can retry.
	 */
	public static void registerKey(final Context context, @NonNull String key, @NonNull String type) {
		// Read before storing, so this still holds the previous token.
		final String last_key = getRegistrationId(context);
		storeRegistrationId(context, key, type);

		final Map<String, String> params = new HashMap<>();
		params.put("tipo", type);
		params.put("key", key);

		// Example: stored A and new B sends oldkey=A; stored A and new A, or nothing stored, sends
		// no oldkey.
		if (!TextUtils.isEmpty(last_key) && !key.equals(last_key)) {
			params.put("oldkey", last_key);
		}

		UcursosApi.getInstance(context)
				.makePostRequest("/usuario/_/mis_canales/registrar", params)
				.asyncExecute(new UcursosApiCallback() {

					private boolean error = false;

					@Override
					public void onUcursosApiSuccess(byte[] result) {
						// A body of 1 sets both synced and notifications on; any other body or a
						// request error sets both off.
						if(new String(result).equals("1")) {
							GcmUtilities.setTokenSynced(context, true);
                            GcmUtilities.setToggleNotifications(context, true);
						} else {
							error = true;
                            GcmUtilities.setTokenSynced(context, false);
                            GcmUtilities.setToggleNotifications(context, false);
						}
					}

					@Override
					public void onUcursosApiError(UcursosError error) {
						this.error = true;
						GcmUtilities.setTokenSynced(context, false);
                        GcmUtilities.setToggleNotifications(context, false);
					}

					@Override
					public void onUcursosApiPostExecution() {
						Intent intent = new Intent();
						intent.setAction(ERROR_UPDATING_KEY);
						intent.putExtra("error", error);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				});
	}

	/**
	 * Goes through the application context so services and activities reach the same preferences
	 * file.
	 */
	private static SharedPreferences getPreferences(Context context) {
		if (context == null) {
			return null;
		}
		return context.getApplicationContext()
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
