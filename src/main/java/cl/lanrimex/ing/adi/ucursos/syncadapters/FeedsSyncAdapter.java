/*
 * Runs as a sync adapter that, whenever NetworkUtilities reports a connection, requests feed items
 * starting from the newest stored feed date. It stream-parses the JSON array with Jackson into at
 * most MAX_FEEDS rows and bulk-inserts them through FeedsContentProvider, clearing the
 * notification center cache first whenever rows were parsed. It then issues a second request, with
 * blockingExecute, for the user's channel subscriptions and passes the JSONArray result to
 * Feed.updateSeenChannels. onUcursosApiPostExecution sends a local SYNC_FINISHED broadcast.
 */
package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.accounts.Account;
import android.app.Activity;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.notifications.UcursosNotificationsCenter;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.CrashUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiCallback;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import org.json.JSONArray;

/**
 * Synchronize feeds from the U-Cursos servers.
 */
public class FeedsSyncAdapter extends AbstractThreadedSyncAdapter implements UcursosApiCallback {

    public static final String SYNC_FINISHED = "SYNCADAPTER_FEEDS_SYNC_FINISHED";
    /**
     * Upper bound on rows taken from one response; array elements past the 200th are not read.
     */
    private static final int MAX_FEEDS = 200;

    /**
     * @see AbstractThreadedSyncAdapter#AbstractThreadedSyncAdapter(Context, boolean)
     */
    public FeedsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Cleans the stored feeds.
     */
    public static void periodicChecks(final Activity parentActivity) {
        // Only the activity's base context is used, to call FeedsContentProvider.clean.
        FeedsContentProvider.clean(parentActivity.getBaseContext());
    }

    @Override
    public void onPerformSync(Account account, Bundle settings, String authority, ContentProviderClient provider, SyncResult result) {
        if (getContext() == null) {
            return;
        }

        // Unlike the events adapters, any connection is enough, and there is no forced-sync path.
        if (!NetworkUtilities.isConnected(getContext())) {
            return;
        }

        // f carries the value returned by Feed.getLatestFeedDate, appended to the path as it is.
        UcursosApi.getInstance(getContext())
                .makeGetRequest("/usuario/_/mis_canales/feed" + "?f=" + Feed.getLatestFeedDate(getContext()))
                .blockingExecute(this);
    }

    @Override
    public void onUcursosApiSuccess(byte[] bodyBytes) {
        // A null body ends the callback without parsing, without inserting and without the
        // subscriptions request.
        if (bodyBytes == null) {
            return;
        }

        try {
            // Streaming JSON parsing
            JsonParser jParser = new JsonFactory().createParser(bodyBytes);
            ContentValues[] valuesArray = new ContentValues[MAX_FEEDS];
            int feedIndex = 0;
            JsonToken token = jParser.nextToken();
            // Any top-level token other than START_ARRAY, including none at all, closes the parser
            // and returns; nothing is inserted and the subscriptions request is skipped.
            if (token == null || token != JsonToken.START_ARRAY) {
                jParser.close();
                return;
            }

            // Each outer pass consumes one array element: nextToken here lands on that element's
            // START_OBJECT, and the loop stops at END_ARRAY or once 200 rows are filled.
            while(feedIndex < MAX_FEEDS && jParser.nextToken() != JsonToken.END_ARRAY) {
                Feed feed = new Feed();
                // Defaults are set first, so an item without p keeps priority 0 and one without
                // new is stored as seen.
                feed.putValue("priority", 0);
                feed.putValue("seen", 1);

                // Each pass reads one token; when it is a known field name, nextToken moves to its
                // value, which is read as text, an int or a boolean.
                while(jParser.nextToken() != JsonToken.END_OBJECT && feedIndex < MAX_FEEDS) {
                    String fieldName = jParser.getCurrentName();
                    if("id".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("feed_id", jParser.getText());
                    }
                    if("u".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("url", jParser.getText());
                    }
                    if("t".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("title", jParser.getText());
                    }
                    if("c".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("channel", jParser.getText());
                    }
                    if("f".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("date", jParser.getText());
                    }
                    if("p".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("priority", jParser.getIntValue());
                    }
                    if("i".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("module_icon_url", jParser.getText());
                    }
                    if("g".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("group_", jParser.getText());
                    }
                    if("m".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("module_", jParser.getText());
                    }
                    if("autor".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("author_name", jParser.getText());
                    }
                    if("cargo".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("author_role_icon_url", jParser.getText());
                    }
                    if("new".equals(fieldName)) {
                        jParser.nextToken();
                        // Inverts the flag: "new": true stores seen 0, and "new": false stores
                        // seen 1.
                        feed.putValue("seen", 1 - (jParser.getBooleanValue() ? 1 : 0));
                    }
                    if("d".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("description", jParser.getText());
                    }
                    if("codigo".equals(fieldName)) {
                        jParser.nextToken();
                        feed.putValue("code", jParser.getText());
                    }
                }
                // Feeds fetched here don't come from push
                feed.putValue("from_push", 0);
                // feedIndex counts the filled slots, so after the loop it equals the number of
                // parsed items.
                valuesArray[feedIndex++] = feed.getContentValues();
            } // Done parsing successfully

            jParser.close();

            if (feedIndex > 0) {
                // Copies only the filled slots so bulkInsert gets no null entries; three parsed
                // feeds give a three-element array.
                ContentValues[] valuesArrayRef = new ContentValues[feedIndex];
                System.arraycopy(valuesArray, 0, valuesArrayRef, 0, feedIndex);

                // Clear notification cache
                UcursosNotificationsCenter.getInstance(getContext()).clear();

                // Batch insert
                getContext().getContentResolver().bulkInsert(
                        FeedsContentProvider.CONTENT_URI,
                        valuesArrayRef);
            }
            // Runs after every parse that reached the array, even when zero feeds were found.
            UcursosApi.getInstance(getContext())
                    .makeGetRequest("/usuario/_/mis_canales/suscripciones" + "?not_id=PUSH&light=1")
                    .blockingExecute(new UcursosApiJsonCallback(getContext()) {
                        @Override
                        public void onUcursosApiSuccess(Object response) {
                            // Qualified with FeedsSyncAdapter.this so the adapter's context is
                            // used from inside the anonymous callback; the response is cast to
                            // JSONArray.
                            Feed.updateSeenChannels(FeedsSyncAdapter.this.getContext(), (JSONArray) response);
                        }
                    });

        } catch (IOException e) {
            // An IOException thrown before the bulk insert leaves stored feeds unchanged and skips
            // the subscriptions request; the raw body is reported with it.
            CrashUtilities.report(e, bodyBytes);
        }
    }

    @Override
    public void onUcursosApiPostExecution() {
        if (getContext() == null) {
            return;
        }

        // Notify that the sync has finished
        Intent finishedIntent = new Intent(SYNC_FINISHED);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(finishedIntent);
    }

    @Override
    public void onUcursosApiError(UcursosError error) {
    }
}
