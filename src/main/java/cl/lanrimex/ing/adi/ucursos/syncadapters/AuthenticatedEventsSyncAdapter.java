/*
 * Runs as a sync adapter that, when Wi-Fi is connected or the sync was forced, requests the user's
 * full schedule and receives the outcome through its own UcursosApiCallback methods. On success
 * the body is parsed into Event rows, all stored events are deleted, the new rows are
 * bulk-inserted through EventsContentProvider, and schedule widgets are told to reload their list.
 * When the API calls onUcursosApiPostExecution, a local SYNC_FINISHED broadcast is sent. Parsing
 * runs before the delete, so a body that fails to parse leaves the old events in place.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.appwidget.AppWidgetManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos.widgets.ScheduleWidgetProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.UcursosErrorCodes;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;

import java.io.IOException;

/**
 * Synchronize events from the U-Cursos servers if the user is authenticated.
 */
public class AuthenticatedEventsSyncAdapter extends AbstractThreadedSyncAdapter implements UcursosApiCallback {

    /**
     * Same action string as EventsSyncAdapter.SYNC_FINISHED, so a receiver registered for it is
     * woken by either adapter.
     */
    public static final String SYNC_FINISHED = "SYNCADAPTER_EVENTS_SYNC_FINISHED";

    /**
     * @see AbstractThreadedSyncAdapter#AbstractThreadedSyncAdapter(Context, boolean)
     */
    public AuthenticatedEventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override

    public void onPerformSync(Account account, Bundle settings, String authority, ContentProviderClient provider, SyncResult result) {
        // Every callback here checks for a null context before using it, since each later call
        // needs one.
        if (getContext() == null) {
            return;
        }

        // With neither Wi-Fi nor a forced flag in the sync extras, the method returns without
        // making a request.
        if (NetworkUtilities.isWifiConnected(getContext()) || SyncAdapterUtilities.isSyncForced(settings)) {
            UcursosApi.getInstance(getContext())
                    .makeGetRequest("/usuario/_/horario/persona?todos=1")
                    .blockingExecute(this);
        }
    }

    @Override
    public void onUcursosApiSuccess(byte[] bodyBytes) {
        if (getContext() == null) {
            return;
        }

        ContentValues[] eventsValues;

        try {
            // Parsing is done before Event.deleteAll, so an exception from the parse skips the
            // delete and the insert alike.
            eventsValues = SyncAdapterUtilities.jacksonParseJson(getContext(), bodyBytes, Event.class);
            Event.deleteAll(getContext());

            getContext().getContentResolver().bulkInsert(EventsContentProvider.CONTENT_URI,
                    eventsValues);

            // notifyAppWidgetViewDataChanged makes every schedule widget's collection view at
            // schedule_list_view fetch its data again; with no widgets placed, the id array is
            // empty.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            ComponentName scheduleWidgetComponent = new ComponentName(getContext(), ScheduleWidgetProvider.class);
            int[] scheduleWidgetIds = appWidgetManager.getAppWidgetIds(scheduleWidgetComponent);
            appWidgetManager.notifyAppWidgetViewDataChanged(scheduleWidgetIds,
                    R.id.schedule_list_view);
        } catch (AuthenticatorException | UpasaporteSecretTokenExpiredException |
                OperationCanceledException | UpasaporteAccountNotPresentException e) {
            // Token and account failures are logged and reported together with the raw body, but
            // are not passed to onUcursosApiError.
            Log.e("U-Cursos", "AuthenticatedEventsSyncAdapter error: blocking token " + e.getClass());
            CrashUtilities.report(e, bodyBytes);
        }
        catch (IOException e) {
            CrashUtilities.report(e, bodyBytes);
            // An IOException is reported, then wrapped in a UcursosError carrying the server-error
            // string; onUcursosApiError in this class does nothing with it.
            onUcursosApiError(new UcursosError(
                    getContext().getResources().getString(R.string.api_error_server_error),
                    UcursosErrorCodes.UcursosRequestError
            ));
        }
    }

    @Override
    public void onUcursosApiPostExecution() {
        if (getContext() == null) {
            return;
        }

        // The broadcast goes through LocalBroadcastManager, so only receivers inside this app
        // process get it.
        Intent finishedIntent = new Intent(SYNC_FINISHED);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(finishedIntent);
    }

    @Override
    public void onUcursosApiError(UcursosError error) {
    }
}
