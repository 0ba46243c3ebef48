/*
 * Fetches per-module pending counts from the server and stores them, grouped by channel, as one
 * JSON string in their own preferences file. onPerformSync makes a GET request with
 * blockingExecute and hands the response to the inner callback. The callback reshapes the
 * response, writes it to preferences, and then its post-execution hook sends two local broadcasts
 * so listeners can reread the counts. The sync is skipped unless Wi-Fi is connected or the extras
 * mark it as forced.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * This service synchronizes pending rows count from MainMenu with the server DB.
 *
 * This adapter request a group of pending rows and save them into preferences
 */
public class MenuPendingsSyncAdapter extends AbstractThreadedSyncAdapter
{
	// Broadcast messages
	public static final String SYNC_FINISHED
			= "UCURSOS_SYNCADAPTER_MENUELEMENTSPENDINGCOUNT_SYNC_FINISHED";

	/**
	 * Set up the sync adapter
	 */
	public MenuPendingsSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
	                          ContentProviderClient provider, SyncResult syncResult)
	{
		if(getContext() == null) return;
		// Without Wi-Fi the sync still runs when SyncAdapterUtilities.isSyncForced(extras) is
		// true; otherwise it returns and the stored counts stay as they were.
		if (!NetworkUtilities.isWifiConnected(getContext()) && !SyncAdapterUtilities.isSyncForced(extras))
		{
			return;
		}

		UcursosApi api = UcursosApi.getInstance(getContext());
		api.makeGetRequest("/usuario/_/mis_canales/pendientes?extended=1")
			   .blockingExecute(new MenuPendingsSyncAdapterCallback(getContext()));
	}

	/**
	 * Manage the response from the service
	 */
	private class MenuPendingsSyncAdapterCallback extends UcursosApiJsonCallback
	{

		public MenuPendingsSyncAdapterCallback(Context context)
		{
			super(context);
		}

		@Override
		public void onUcursosApiSuccess(Object response)
		{
			if(MenuPendingsSyncAdapter.this.getContext() == null) return;
			try
			{
				JSONObject responseJSONObject  = (JSONObject)response;
				Iterator<String> responseKeys = responseJSONObject.keys();

				// clear() on the editor means every earlier entry in this file is dropped once
				// apply() runs, so channels missing from the new response lose their counts; if
				// parsing throws first, apply() never runs and nothing is cleared.
				SharedPreferences.Editor editor = MenuPendingsSyncAdapter.this.getContext().getSharedPreferences(
						MenuPendingsSyncAdapter.this.getContext().getString(R.string.preferences_key_modules_count), Context.MODE_PRIVATE).edit().clear();

				JSONObject pendingsJSONObject = new JSONObject();
				JSONObject modulePendings;
				while(responseKeys.hasNext())
				{
					String key = responseKeys.next();
					modulePendings = responseJSONObject.getJSONObject(key);
					// The first two dot-separated parts of a key form the channel id, e.g. key
					// "a.b.c" is grouped under "a.b"; a key with no dot throws
					// ArrayIndexOutOfBoundsException, which the catch below turns into a report
					// with nothing saved.
					String[] keyParts = key.split("\\.");
					String channelId = keyParts[0] + '.' + keyParts[1];

					// The first module seen for a channel creates its entry with a zero "total".
					if(!pendingsJSONObject.has(channelId))
					{
						JSONObject channelModuleJSONObject = new JSONObject();
						channelModuleJSONObject.put("total", 0);
						pendingsJSONObject.put(channelId, channelModuleJSONObject);
					}
					JSONObject pendingsChannelJSONObject = (JSONObject) pendingsJSONObject.get(channelId);
					// Each channel object keeps its module objects under their full keys plus
					// "total", the running sum of their "n" values, e.g. modules with n=2 and n=3
					// give total 5.
					pendingsChannelJSONObject.put(key, modulePendings);
					pendingsChannelJSONObject.put("total",
							pendingsChannelJSONObject.getInt("total") + modulePendings.getInt("n"));
				}
				// The stored shape is one object per channel id, e.g.
				// {"a.b":{"total":5,"a.b.c":{...}}}.
				editor.putString("pendings", pendingsJSONObject.toString());
				editor.apply();
			}
			catch(Exception e)
			{
				CrashUtilities.report(e);
				e.printStackTrace();
			}
		}

		@Override
		public void onUcursosApiPostExecution()
		{
			if(MenuPendingsSyncAdapter.this.getContext() == null) return;
			// The hook does not check whether new counts were saved; it sends SYNC_FINISHED first
			// and then the MainActivity pending-count intent.
			Intent localIntent = new Intent(SYNC_FINISHED);
			LocalBroadcastManager.getInstance(MenuPendingsSyncAdapter.this.getContext()).sendBroadcast(localIntent);

			localIntent = new Intent(MainActivity.PENDING_COUNT_RECEIVER_INTENT);
			LocalBroadcastManager.getInstance(MenuPendingsSyncAdapter.this.getContext()).sendBroadcast(localIntent);
		}
	}
}
