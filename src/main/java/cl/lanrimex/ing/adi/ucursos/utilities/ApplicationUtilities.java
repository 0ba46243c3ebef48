package cl.lanrimex.ing.adi.ucursos.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.webkit.WebSettings;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.auth.UPasaporteAuthenticatorActivity;
import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.models.Menu;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.text.Normalizer;
import java.util.Locale;

public class ApplicationUtilities
{
	private static final String PREFERENCES_LAST_ACCOUNT_NAME = "LAST_ACCOUNT_NAME";

	public static void secureActivity(Activity activity)
	{
		// Redirect to login if no accounts are available
		UcursosApi api = UcursosApi.getInstance(activity);
		// When no account exists the activity is finished after starting login, so the caller
		// should not keep using it.
		if (api.getAccountsCount() == 0)
		{
			Intent authenticationIntent = UPasaporteAuthenticatorActivity.getNewActivityIntent(activity);
			activity.startActivity(authenticationIntent);
			activity.finish();
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	public static boolean checkGooglePlayServices(Activity activity)
	{
		if (activity == null) return false;
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int connectionStatus = googleApiAvailability.isGooglePlayServicesAvailable(activity.getApplicationContext());
		if (connectionStatus != ConnectionResult.SUCCESS)
		{
			if (googleApiAvailability.isUserResolvableError(connectionStatus))
			{
				// 1001 is the request code reported back to the activity when the dialog resolves.
				Dialog dialog = googleApiAvailability.getErrorDialog(activity, connectionStatus, 1001);
				if (dialog != null) dialog.show();
			}
			return false;
		}
		return true;
	}

	public static String getUserAgent(WebSettings webSettings, Context context)
	{
		if (context == null || webSettings == null) return null;
		String userAgentString = webSettings.getUserAgentString();
		// Avoids appending the app tag twice when the agent was already extended.
		if (userAgentString.contains("UCURSOS")) return userAgentString;
		String appUserAgent = getOnlyAscii("UCURSOS") + '/' + getVersionName(context);
		// NFD splits accented letters into base letter plus mark, and the regex then drops every
		// non-ASCII char, so "é" becomes "e".
		return Normalizer.normalize(userAgentString + ' ' + appUserAgent, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
	}

	public static String getUserAgentApi(Context context)
	{
		if (context == null) return null;
		// Format: app tag, version, Android release, SDK level, device name, e.g. "UCURSOS movil
		// v1.2 (10/29) Pixel 4".
		String userAgentString = String.format(Locale.getDefault(),
				getOnlyAscii("UCURSOS") + " movil %s (%s/%d) %s", getVersionName(context),
				Build.VERSION.RELEASE, Build.VERSION.SDK_INT, getDeviceName());
		return Normalizer.normalize(userAgentString, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");

	}

	public static int getVersionCode(Context context)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			// Throws instead of returning a default, so callers get a crash when the package
			// lookup fails.
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Returns the app version from the manifest.
	 *
	 * @param context Application context
	 * @return A String like 'v1.0.0'
	 */
	public static String getVersionName(Context context)
	{
		if (context == null) return null;
		try
		{
			PackageInfo versionInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return String.format(Locale.getDefault(), "v%s", versionInfo.versionName);
		}
		catch (Resources.NotFoundException | PackageManager.NameNotFoundException e)
		{
			// Falls back to a localized placeholder instead of null.
			return context.getResources().getString(R.string.version_number_not_available);
		}
	}

	public static String getLastAccountUsername(Context context)
	{
		SharedPreferences sharedPreferences = getPreferences(context);
		return sharedPreferences.getString(PREFERENCES_LAST_ACCOUNT_NAME, null);
	}

	public static void setLastAccountUsername(Context context, String username)
	{
		SharedPreferences sharedPreferences = getPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREFERENCES_LAST_ACCOUNT_NAME, username);
		editor.apply();
	}

	@SuppressWarnings("unused")
	public static void deleteAppData(Context context)
	{
		Event.deleteAll(context);
		Feed.deleteAll(context);
		Menu.deleteAll(context);
	}

	public static SharedPreferences getPreferences(Context context)
	{
		// Returns null for a null context; callers that chain edit() must check first.
		if (context == null) return null;
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String fileName;
		try (Cursor returnCursor = context.getContentResolver().query(contentUri, null, null, null, null))
		{
			// With no rows, or no display name column, the lookup throws and the last path segment
			// of the URI string is used instead. The cursor is closed on both paths.
			returnCursor.moveToFirst();
			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			fileName = returnCursor.getString(nameIndex);
		}
		catch (Exception e)
		{
			fileName = new File(contentUri.toString()).getName();
		}
	    return fileName;
	}

	/**
	 * Returns the consumer friendly device name
	 */
	private static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids doubling the maker, e.g. maker "Google" with model "Google Pixel" gives "Google
		// Pixel".
		if (model.startsWith(manufacturer))
		{
			return capitalize(model);
		}
		else
		{
			return capitalize(manufacturer) + ' ' + model;
		}
	}

	/**
	 * Returns the capitalized representation of a String
	 */
	private static String capitalize(String s)
	{
		if (s == null || s.length() == 0) return "";
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) return s;
		else return Character.toUpperCase(first) + s.substring(1);
	}

	/**
	 * From a given String return only ASCII characters
	 */
	public static String getOnlyAscii(String string)
	{
		String nonUsAsciiCharsRemoved = "";
		for (int i = 0; i < string.length(); i++)
		{
			// Keeps chars below 128, the ASCII range.
			if (string.charAt(i) < 128)
				nonUsAsciiCharsRemoved += string.charAt(i);
		}
		return nonUsAsciiCharsRemoved;
	}

	/**
	 * Runs the given Runnable right away when called from the main thread,
	 * otherwise posts it to the main thread.
	 *
	 * @param runnable A Runnable that will be executed on the UI thread.
	 */
	public static void postOnMainThread(Runnable runnable)
	{
		// Running inline on the main thread keeps the call synchronous there; from any other
		// thread it runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
		else new Handler(Looper.getMainLooper()).post(runnable);
	}
}
