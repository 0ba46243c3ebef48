/*
 * Wraps FirebaseAnalytics in a lazily created singleton and turns module ids, logins and screen
 * classes into named events. Every helper ends in sendEvent(name, Bundle), which drops the event
 * when no tracker exists. Screen names are prefixed and cut to 32 characters.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker
{
	private static AnalyticsTracker INSTANCE = null;
	private static FirebaseAnalytics TRACKER = null;

	public static AnalyticsTracker getInstance(Context context)
	{
		// The constructor sets the static TRACKER, so after one construction both INSTANCE and
		// TRACKER are non-null and later calls skip the lock.
		if (INSTANCE == null || TRACKER == null)
		{
			synchronized (AnalyticsTracker.class)
			{
				if (INSTANCE == null || TRACKER == null) INSTANCE = new AnalyticsTracker(context);
			}
		}
		return INSTANCE;
	}

	private AnalyticsTracker(Context context)
	{
		TRACKER = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Sends a "module_" event named after the third dot-separated part of the module id.
	 * Ids that don't have exactly three parts are ignored.
	 *
	 * @param moduleUrl A full url module.
	 */
	public void sendModuleAccess(String moduleUrl)
	{
		if (TextUtils.isEmpty(moduleUrl)) return;

		String[] parts = moduleUrl.split("\\.");
		// Only three-part ids count, e.g. "a.b.forum" sends "module_forum", while "a.b" or
		// "a.b.c.d" send nothing.
		if (parts.length != 3) return;

		String moduleName = "module_" + parts[2];
		sendEvent(moduleName);


	}

	public void sendUserLoggedIn(String username)
	{
		if (TextUtils.isEmpty(username)) return;

		Bundle data = new Bundle();
		data.putString("username", username);
		sendEvent("login", data);
	}

	public void sendScreenView(Activity activity)
	{
		if (activity == null) return;

		// Every "activity" in the lowercased class name is removed, e.g. MainActivity becomes
		// "act_main"; longer results keep only their first 32 characters.
		String className = "act_" + activity.getClass().getSimpleName().toLowerCase()
				.replace("activity", "");
		if (className.length() > 32)
		{
			className = className.substring(0, 32);
		}
		sendEvent(className);
	}

	public void sendScreenView(Fragment fragment)
	{
		if (fragment == null) return;

		// Same rule as for activities with "fragment" removed, e.g. NewsFragment becomes
		// "frg_news".
		String className = "frg_" + fragment.getClass().getSimpleName().toLowerCase()
				.replace("fragment", "");
		if (className.length() > 32)
		{
			className = className.substring(0, 32);
		}
		sendEvent(className);
	}

	public void sendEvent(String name, Bundle data)
	{
		if (TRACKER == null) return;
		TRACKER.logEvent(name, data);
	}

	public void sendEvent(String name)
	{
		sendEvent(name, new Bundle());
	}

	public void sendEvent(String name, String action)
	{
		// An empty name or action drops the event.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(action)) return;
		Bundle data = new Bundle();
		data.putString("action", action);
		sendEvent(name, data);
	}
}
