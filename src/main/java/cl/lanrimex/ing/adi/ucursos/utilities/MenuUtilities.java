/*
 * Builds the extra preferences item that MenuSyncAdapter inserts into the last menu section, using
 * the same "t", "u", "i" and "c" keys as the server's menu items.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.ContentResolver;
import android.content.Context;

import cl.lanrimex.ing.adi.ucursos.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuUtilities
{
	public static final String USER_HEADER_TYPE = "USER_HEADER_TYPE";

	/**
	 * Creates the preferences menu item
	 *
	 * @return JSONObject from the ucursos menu
	 */
	public static JSONObject createPreferences(Context context)
	{
		JSONObject preferences = new JSONObject();
		try
		{
			preferences.put("t", context.getString(R.string.preferences));
			preferences.put("u", "servicio/preferencias/");
			// The icon is given as an android.resource URI that points to a drawable bundled in
			// the app package.
			String uri = ContentResolver.SCHEME_ANDROID_RESOURCE
					+ "://cl.lanrimex.ing.adi.ucursos/drawable/ic_settings_grey500_48dp";
			preferences.put("i", uri);
			preferences.put("c", "ucursos.preferencias");
		}
		catch (JSONException ignored)
		{
		}
		return preferences;
	}
}
