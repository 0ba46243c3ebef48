/*
 * Serves the events table through content URIs under its own authority, resolving each request to
 * a list, single-id or per-channel count case. Queries build raw SQL from the URI path and its
 * parameters, while inserts, bulk inserts, single-row deletes and updates are delegated to
 * ContentProviderCommonOperations. Bulk-list deletes combine a channel parameter with the caller's
 * selection into one where clause. List and id cursors register on the requested URI, and
 * successful writes notify CONTENT_URI so they reload.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Event;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EventsContentProvider extends ContentProvider {

    // authority is the symbolic name for your provider
    public static final String AUTHORITY = "cl.lanrimex.ing.adi.ucursos.providers.events";

    // base path to 'events' table
    private static final String BASE_PATH = "events";

    // construct the complete URI for accessing this content from outside the app
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    // constants to identify the requested operation
    private static final int EVENTS_ALL = 1;
    private static final int EVENTS_ONE = 2;
    private static final int EVENTS_CHANNELS = 3;

    /**
     * Unmatched URIs yield NO_MATCH and fall to the default branch of each method, which throws
     * IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // supported URI patterns
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/channels", EVENTS_CHANNELS);
        // Because # accepts digits only, events/channels always reaches the channel case; an id
        // longer than a long still fails in Long.parseLong.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", EVENTS_ONE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, EVENTS_ALL);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor;
        String sql;

        // Only the matched URI shapes the SQL; the projection, selection, selectionArgs and
        // sortOrder parameters have no effect here.
        switch (sURIMatcher.match(uri)) {
            case EVENTS_ONE: // build query to select single item from events table by id
                sql = String.format(Locale.getDefault(), "SELECT e.* FROM %s AS e ", "events");
                // Locale.US forces ASCII digits from %d so SQLite can parse the id; events/7
                // appends WHERE e._id = 7.
                sql += String.format(Locale.US, " WHERE e.%s = %d", "_id", Long.parseLong(uri.getLastPathSegment()));
                break;
            case EVENTS_ALL: // all events, optionally filtered by day of week
                sql = String.format(Locale.getDefault(), "SELECT e.* FROM %s AS e ", "events");

                final Map<String, String> projectionMap = new HashMap<>();
                // day_of_week is the only recognised query parameter, mapped to its column under
                // the e alias.
                projectionMap.put("day_of_week", String.format("e.%s", "day_of_week"));

                String condition = "";
                for (String key : projectionMap.keySet()) {
                    if (uri.getQueryParameter(key) != null) {
                        // The escaped value is quoted, so day_of_week=5 yields e.day_of_week = '5'
                        // plus a trailing AND trimmed below.
                        condition += String.format(" %s = %s AND ", projectionMap.get(key), DatabaseUtils.sqlEscapeString(uri.getQueryParameter(key)));// manual emulation of bindAllArgsAsStrings() for raw queries
                    }
                }

                // With no recognised parameter the condition is empty and the query returns every
                // event.
                condition = condition.replaceAll(" AND $", "");
                if (condition.length() > 0) {
                    sql += " WHERE" + condition;
                }

                // Orders by day first, breaking ties with start_time_str and then end_time_str.
                sql += String.format(" ORDER BY e.%s ASC, e.%s ASC, e.%s ASC", "day_of_week", "start_time_str", "end_time_str");
                break;
            case EVENTS_CHANNELS: // only the channels
                // Yields one row per distinct channel with its row count in a column named count,
                // sorted by channel.
                sql = String.format(Locale.getDefault(),
                        "SELECT e.%s, COUNT(*) AS count FROM %s AS e GROUP BY e.%s ORDER BY e.%s",
                        "channel",
                        "events",
                        "channel",
                        "channel"
                );

                // This cursor is returned without a notification URI, so it does not react to
                // later writes.
                cursor = DBHelper.getInstance(getContext()).getReadableDatabase().rawQuery(sql, null);
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        cursor = DBHelper.getInstance(getContext()).getReadableDatabase().rawQuery(sql, null);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (sURIMatcher.match(uri)) {
            case EVENTS_ALL:
                // Rows are deduplicated by hash: if a row with the same hash exists, its URI is
                // returned and nothing is inserted.
                return ContentProviderCommonOperations.insert(
                        getContext(),
                        "events",
                        new String[]{
                                "hash"
                        },
                        new String[]{
                                values.getAsString("hash")
                        },
                        CONTENT_URI,
                        values
                );
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        switch (sURIMatcher.match(uri)) {
            case EVENTS_ALL:
                // All rows are written with INSERT OR REPLACE in one transaction, so a constraint
                // failure discards the whole batch and 0 is returned.
                return ContentProviderCommonOperations.bulkInsert(
                        getContext(),
                        "events",
                        Event.ALL_COLUMNS,
                        values,
                        CONTENT_URI
                );
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted;
        String id;

        switch (sURIMatcher.match(uri)) {
            case EVENTS_ALL:
                String where = "";
                final Map<String, String> projectionMap = new HashMap<>();
                projectionMap.put("channel", String.format("%s", "channel"));
                for (String key : projectionMap.keySet()) {
                    if (uri.getQueryParameter(key) != null) {
                        where += String.format(" %s = %s AND ", projectionMap.get(key), DatabaseUtils.sqlEscapeString(uri.getQueryParameter(key)));// manual emulation of bindAllArgsAsStrings() for raw queries
                    }
                }
                // The caller's selection is appended after the channel filter: channel=abc with
                // selection x=1 gives channel = 'abc' AND  x=1; selectionArgs are not passed on,
                // so the selection must hold its values inline.
                if (selection != null) where += " " + selection;
                where = where.replaceAll(" AND $", "").trim();
                where = where.length() == 0 ? null : where;

                // A null where clause reaches the database when neither a channel nor a selection
                // is given, which deletes every event.
                rowsDeleted = 0;
                rowsDeleted += DBHelper.getInstance(getContext()).getWritableDatabase().delete("events", where, null);
                break;
            case EVENTS_ONE:
                id = uri.getLastPathSegment();

                rowsDeleted = 0;
                // Ids below 1 make the helper return 0 without a delete.
                rowsDeleted += ContentProviderCommonOperations.delete(getContext(), "events", Long.parseLong(id), CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // if rows were deleted then we notify every content (cursor) that corresponds to the URI
        if (rowsDeleted > 0) {
            // The base URI is notified for both list and single-row deletes.
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }

        return rowsDeleted;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String id;

        switch (sURIMatcher.match(uri)) {
            case EVENTS_ONE:
                id = uri.getLastPathSegment();

                // Updates are limited to one row by id; the helper drops _id from the values and
                // notifies CONTENT_URI if the row changed.
                return ContentProviderCommonOperations.update(getContext(), "events", Long.parseLong(id), values, CONTENT_URI);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }
}
