/*
 * Rebuilds the local main-menu table from the server's menu response. onPerformSync needs only
 * some network connection, then makes a GET request with blockingExecute. The callback saves the
 * doodle and the username, and turns the user info, each menu section and an optional "Extras"
 * section into ContentValues rows. It then deletes all menu rows and bulk-inserts the new list. A
 * local broadcast announces the end of the sync afterwards.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.layouts.Doodle;
import cl.lanrimex.ing.adi.ucursos.models.Menu;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.MenuUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service synchronizes MainMenu with the server DB.
 */
public class MenuSyncAdapter extends AbstractThreadedSyncAdapter
{
	// Broadcast messages
	public static final String SYNC_FINISHED = "SYNCADAPTER_MENU_SYNC_FINISHED";

	/**
	 * Set up the sync adapter
	 */
	public MenuSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
										   ContentProviderClient provider, SyncResult syncResult)
	{
		if(getContext() == null) return;
		// Any connection suffices here; no Wi-Fi check or forced flag applies.
		if (!NetworkUtilities.isConnected(getContext())) return;
		UcursosApi api = UcursosApi.getInstance(getContext());
		api.makeGetRequest("/kernel/menu?noextras=1")
		   .blockingExecute(new MenuSyncAdapterCallback(getContext()));
	}

	/**
	 * Manage the response from the service
	 */
	private class MenuSyncAdapterCallback extends UcursosApiJsonCallback
	{

		private MenuSyncAdapterCallback(Context context)
		{
			super(context);
		}
		@Override
		public void onUcursosApiSuccess(Object response)
		{
			if(context == null) return;
			try
			{
				JSONObject responseJSONObject  = (JSONObject)response;
				JSONObject infoJSONObject;

				// Save Doodle
				JSONObject doodleJSONObject = responseJSONObject.optJSONObject("doodle");
				// optJSONObject yields null when the response has no "doodle", and that null is
				// passed on as is.
				Doodle.set(context, doodleJSONObject);

				infoJSONObject = responseJSONObject.getJSONObject("info");
				// The user's timeline channel is the info "c" value plus ".mis_canales"; the menu
				// item whose "c" equals it is retitled "Timeline" below.
				String timelineChannel = infoJSONObject.getString("c") + ".mis_canales";
				List<ContentValues> list = new ArrayList<>();

				// The user info becomes the first row, typed USER_HEADER_TYPE in place of a
				// section name.
				Menu info = new Menu(responseJSONObject.getJSONObject("info"), MenuUtilities.USER_HEADER_TYPE);
				list.add(info.getContentValues());

				// Save the ucampus username to preferences
				String[] keyParts = infoJSONObject.optString("c").split("\\.");
				// The username is saved only when "c" has exactly two dot parts and the second is
				// non-empty, e.g. "u.abc" stores "abc" and also sets it as the crash-report user
				// id.
				if(keyParts.length==2 && keyParts[1].length()>0) {
					SharedPreferences sharedPreferences = ApplicationUtilities.getPreferences(context);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("UCAMPUS_USERNAME", keyParts[1]).apply();
					CrashUtilities.setup(keyParts[1]);
				}

				// Save main menu
				JSONArray mainMenu = responseJSONObject.getJSONArray("menu");

				// Add extra section (custom sections)
				try {
					// An "Extras" section wrapping the "extra" array is appended; when "extra" is
					// missing, getJSONArray throws and the empty catch leaves the menu unchanged.
					mainMenu.put(new JSONObject().put("items",
									responseJSONObject.getJSONArray("extra")).put("t", "Extras")
					);
				} catch (Exception ignored){}

				for(int i=0; i<mainMenu.length(); i++)
				{
					String section = mainMenu.getJSONObject(i).getString("t");
					JSONArray sectionArray = mainMenu.getJSONObject(i).getJSONArray("items");

					// Add preferences before the last item of the last section
					if(i == mainMenu.length()-1) {
						// The preferences item is placed just before the last entry of the last
						// section: put at the last index overwrites that entry, then the saved
						// entry is appended again, so [A,B] becomes [A,P,B]; an empty last section
						// makes getJSONObject(-1) throw.
						JSONObject lastItem = sectionArray.getJSONObject(sectionArray.length() - 1);
						sectionArray.put(sectionArray.length() - 1, MenuUtilities.createPreferences(context));
						sectionArray.put(lastItem);
					}

					// The loop reads the length again, so the inserted preferences item also
					// becomes a row.
					for(int j=0; j < sectionArray.length(); j++)
					{
						JSONObject object = sectionArray.getJSONObject(j);
						if(timelineChannel.equals(object.getString("c")))
							object.put("t", "Timeline");
						// Every item must have a "c" key, or getString throws and the whole sync
						// stops before the old rows are deleted.
						if("ucursos.salir".equals(object.getString("c")))
							object.put("t", "Cerrar Sesi\u00f3n");
						list.add(new Menu(object, section).getContentValues());
					}
				}

				// Delete all Menu rows, as all data will be restored from the server
				Menu.deleteAll(context);

				// Insert rows on the database
				context.getContentResolver().bulkInsert(MenuContentProvider.CONTENT_URI,
						list.toArray(new ContentValues[list.size()]));
				list.clear();
			}
			catch (JSONException e)
			{
				// A JSONException anywhere before the delete leaves the stored menu unchanged,
				// though the doodle and the username may already have been saved.
				CrashUtilities.report(e);
			}
		}

		@Override
		public void onUcursosApiPostExecution()
		{
			if(context == null) return;
			// The broadcast is sent whether or not the rows were replaced.
			Intent localIntent = new Intent(SYNC_FINISHED);
			LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
		}
	}
}
