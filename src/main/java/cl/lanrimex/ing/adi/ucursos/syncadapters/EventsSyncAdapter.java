/*
 * Runs as a sync adapter for events when the user is not signed in. It reads the distinct
 * top-level course channels from the local menu_elements table and, if there are any and Wi-Fi is
 * up or the sync was forced, posts them to the schedule endpoint with unauthExecute, using itself
 * as the callback. A successful body is parsed into Event rows; course events are deleted and the
 * new rows bulk-inserted through EventsContentProvider, and schedule widgets are then told to
 * reload. With no channels or no allowed network, onUcursosApiPostExecution is called directly, so
 * SYNC_FINISHED is still broadcast.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Synchronize events from the U-Cursos servers if the user is not authenticated.
 */
public class EventsSyncAdapter extends AbstractThreadedSyncAdapter implements UcursosApiCallback {

    /**
     * Same action string as AuthenticatedEventsSyncAdapter.SYNC_FINISHED, so listeners cannot tell
     * the two adapters apart by action.
     */
    public static final String SYNC_FINISHED = "SYNCADAPTER_EVENTS_SYNC_FINISHED";

    /**
     * @see AbstractThreadedSyncAdapter#AbstractThreadedSyncAdapter(Context, boolean)
     */
    public EventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * @return String containing comma-separated channel identifiers.
     */
    public String getCanalesCursos() {
        /*
        QUERY:
            SELECT DISTINCT channel
            FROM menu_elements
            WHERE channel LIKE 'curso.%' AND channel NOT LIKE 'curso.%.%'
        */
        String query = String.format(Locale.getDefault(),
                "SELECT DISTINCT %s FROM %s WHERE %s LIKE 'curso.%%' AND %s NOT LIKE 'curso.%%.%%'",
                "channel", "menu_elements", "channel", "channel");
        // The doubled %% in the format string becomes a literal %. LIKE 'curso.%' keeps channels
        // that start with "curso.", and NOT LIKE 'curso.%.%' drops any with a further dot:
        // "curso.123" is kept, "curso.123.foro" is not.
        DBHelper dbHelper = DBHelper.getInstance(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        String courses = "";


        // Joins rows with commas and no leading comma: a first row gives "curso.1", a second makes
        // it "curso.1,curso.2"; with no rows the result stays "".
        while(cursor.moveToNext()) {
            courses = courses.concat(courses.equals("") ? "" : ",")
                    .concat(cursor.getString(0));
        }
        cursor.close();
        return courses;
    }

    @Override
    public void onPerformSync(Account account, Bundle settings, String authority, ContentProviderClient provider, SyncResult result) {
        if (getContext() == null) {
            return;
        }

        // An empty channel list means there are no courses to ask about, so no request is made
        // even on Wi-Fi.
        String canales = getCanalesCursos();
        if (!TextUtils.isEmpty(canales) &&
                (NetworkUtilities.isWifiConnected(getContext()) || SyncAdapterUtilities.isSyncForced(settings))) {
            Map<String, String> params = new HashMap<>();
            params.put("todos", "1");
            // canal carries the whole comma-separated list built by getCanalesCursos.
            params.put("canal", canales);

            UcursosApi.getInstance(getContext())
                    .makePostRequest("/kernel/horario", params)
                    .unauthExecute(this);
        } else {
            // Calling post-execution directly sends the SYNC_FINISHED broadcast, so anything
            // waiting on it is released even when nothing was fetched.
            onUcursosApiPostExecution();
        }
    }

    @Override
    public void onUcursosApiSuccess(byte[] bodyBytes) {
        if (getContext() == null) {
            return;
        }
        try {
            ContentValues[] eventsValues;
            eventsValues = SyncAdapterUtilities.jacksonParseJson(getContext(), bodyBytes, Event.class);
            // Unlike the authenticated adapter, this calls Event.deleteCourseEvents rather than
            // Event.deleteAll before inserting; which rows go is decided there. Parsing has
            // already succeeded at this point.
            Event.deleteCourseEvents(getContext());
            getContext().getContentResolver().bulkInsert(EventsContentProvider.CONTENT_URI,
                    eventsValues);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            ComponentName scheduleWidgetComponent = new ComponentName(getContext(), ScheduleWidgetProvider.class);
            int[] scheduleWidgetIds = appWidgetManager.getAppWidgetIds(scheduleWidgetComponent);
            appWidgetManager.notifyAppWidgetViewDataChanged(scheduleWidgetIds,
                    R.id.schedule_list_view);

        } catch (AuthenticatorException | UpasaporteSecretTokenExpiredException |
                OperationCanceledException | UpasaporteAccountNotPresentException e) {
            // Token and account failures are logged and reported with the body; no error callback
            // is made for them.
            Log.e("U-Cursos" ,"EventsSyncAdapter error: blocking token " + e.getClass());
            CrashUtilities.report(e, bodyBytes);
            return;
        }
        catch (IOException e) {
            CrashUtilities.report(e, bodyBytes);
            // The IOException becomes a UcursosError with the server-error string, which the empty
            // onUcursosApiError below ignores.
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
        // After success or error a broadcast is sent.
        Intent finishedIntent = new Intent(SYNC_FINISHED);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(finishedIntent);
    }

    @Override
    public void onUcursosApiError(UcursosError error) {
    }

}
