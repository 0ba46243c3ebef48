package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtilities
{
	/**
	 * Checks whether there is an active, connected network
	 *
	 * @param context Context (null means not connected)
	 * @return true if connected
	 */
	public static boolean isConnected(Context context)
	{
		NetworkInfo activeNetwork = getActiveNetworkInfo(context);
		// An active network can exist while it is still connecting, so isConnected is checked as
		// well.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Checks whether the active network is a connected Wi-Fi network
	 *
	 * @param context Context (null means not connected)
	 * @return true if connected through Wi-Fi
	 */
	public static boolean isWifiConnected(Context context)
	{
		NetworkInfo activeNetwork = getActiveNetworkInfo(context);
		return activeNetwork != null && activeNetwork.isConnected()
				&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context)
	{
		if (context == null) return null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
