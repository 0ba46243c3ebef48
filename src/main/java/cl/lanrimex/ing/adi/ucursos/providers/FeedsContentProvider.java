/*
 * Serves the feeds table through content URIs for the full list, a single id and push-only
 * entries, building raw SQL from the path and a few query parameters. List and push queries share
 * one filtering and ordering path, and any query may be capped with a numeric limit parameter.
 * Single-row writes and bulk inserts go through ContentProviderCommonOperations; list-wide delete
 * and update pass the caller's selection straight to the database. The static clean keeps only the
 * newest rows by date and compacts the database file.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Feed;

import java.util.Locale;

public class FeedsContentProvider extends ContentProvider {

    // authority is the symbolic name for your provider
    public static final String AUTHORITY = "cl.lanrimex.ing.adi.ucursos.providers.feeds";

    // base path to 'feeds' table
    private static final String BASE_PATH = "feeds";

    // construct the complete URI for accessing this content from outside the app
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    // constants to identify the requested operation
    private static final int FEEDS_ALL = 10;
    private static final int FEEDS_ONE = 20;
    private static final int FEEDS_PUSH = 30;

    // limit of items to keep in the db
    private static final int FEEDS_LIMIT = 1000;

    /**
     * URIs matching none of the three patterns give NO_MATCH and throw IllegalArgumentException in
     * every method.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, FEEDS_ALL);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", FEEDS_ONE);
        // # matches digits only, so feeds/push is never read as an id.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/push", FEEDS_PUSH);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor;
        // Every case starts from this base and appends its own clauses; the projection, selection,
        // selectionArgs and sortOrder arguments are ignored.
        String sql = "SELECT f.* FROM feeds AS f ";

        switch (sURIMatcher.match(uri)) {
            // There is no break, so the FEEDS_ALL code also runs, and a "seen" or "push" parameter
            // is joined to the push condition with AND.
            case FEEDS_PUSH:
                sql += " WHERE f.from_push = 1";
                // falls through to apply the common filters and ordering
            case FEEDS_ALL:
                // Chooses AND when the push case already added a WHERE, otherwise starts one;
                // feeds/push?seen=0 gives WHERE f.from_push = 1 AND f.seen = '0'.
                String clause = sql.contains(" WHERE ") ? " AND" : " WHERE";
                // seen takes precedence: when both seen and push are given, only seen is applied.
                if(uri.getQueryParameter("seen") != null)
                    sql += clause + " f.seen = " + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("seen"));
                else if(uri.getQueryParameter("push") != null)
                    sql += clause + " f.from_push = " + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("push"));
                // Newest feeds first, which the limit below relies on to return the most recent
                // entries.
                sql += " ORDER BY f.date DESC";
                break;
            case FEEDS_ONE:
                // Locale.US keeps the id in ASCII digits so SQLite can parse it; this case adds no
                // ORDER BY.
                sql += String.format(Locale.US, " WHERE f.%s = %d", "_id", Long.parseLong(uri.getLastPathSegment()));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Only an all-digit limit is appended, so limit=20 adds LIMIT 20 while -1 or abc are
        // ignored; it applies to single-id queries too.
        if(uri.getQueryParameter("limit") != null && uri.getQueryParameter("limit").matches("[0-9]+"))
            sql += String.format(" LIMIT %s", uri.getQueryParameter("limit"));

        cursor = DBHelper.getInstance(getContext()).getReadableDatabase().rawQuery(sql, null);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (sURIMatcher.match(uri)) {
            case FEEDS_ALL:
                // Deduplicates by url: an existing row with the same url has its URI returned and
                // no row is inserted.
                return ContentProviderCommonOperations.insert(
                        getContext(),
                        "feeds",
                        new String[]{
                                "url"
                        },
                        new String[]{
                                values.getAsString("url")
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
            case FEEDS_ALL:
                // Writes every Feed.ALL_COLUMNS value per row with INSERT OR REPLACE in one
                // transaction; a constraint failure rolls back the batch and returns 0.
                return ContentProviderCommonOperations.bulkInsert(
                        getContext(),
                        "feeds",
                        Feed.ALL_COLUMNS,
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
            case FEEDS_ALL:
                // A null selection deletes every feed.
                if(selection != null)
                    rowsDeleted = DBHelper.getInstance(getContext()).getWritableDatabase().delete("feeds", selection, selectionArgs);
                else
                    rowsDeleted = DBHelper.getInstance(getContext()).getWritableDatabase().delete("feeds", null, null);
                break;
            case FEEDS_ONE:
                id = uri.getLastPathSegment();

                rowsDeleted = ContentProviderCommonOperations.delete(getContext(), "feeds", Long.parseLong(id), CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // if rows were deleted then we notify every content (cursor) that corresponds to the URI
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return rowsDeleted;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String id;
        int rowsUpdated;

        switch (sURIMatcher.match(uri)) {
            case FEEDS_ALL:
                // Unlike the single-row path, the values are passed unmodified, including any _id,
                // and a null selection updates every row.
                rowsUpdated = DBHelper.getInstance(getContext()).getWritableDatabase().update("feeds", values, selection, selectionArgs);
                break;
            case FEEDS_ONE:
                id = uri.getLastPathSegment();

                // Returns directly because the helper already notifies CONTENT_URI when the row
                // changed.
                return ContentProviderCommonOperations.update(getContext(), "feeds", Long.parseLong(id), values, CONTENT_URI);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // if the update was successfully then we notify every content (cursor) that corresponds to the URI
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return rowsUpdated;
    }

    public static void clean(Context context){
        // Keeps the 1000 newest rows by date, matched by feed_id, and deletes the rest; observers
        // are not notified by this method.
        String sql = String.format("DELETE FROM %s WHERE %s NOT IN ( SELECT %s FROM %s ORDER BY %s DESC LIMIT %s )", "feeds", "feed_id", "feed_id", "feeds", "date", FEEDS_LIMIT);
        DBHelper.getInstance(context).getWritableDatabase().execSQL(sql);
        // SQLite cannot run VACUUM inside an open transaction, so clean must be called outside
        // one; it rebuilds the file to reclaim the space freed above.
        DBHelper.getInstance(context).getWritableDatabase().execSQL("VACUUM");
    }
}
