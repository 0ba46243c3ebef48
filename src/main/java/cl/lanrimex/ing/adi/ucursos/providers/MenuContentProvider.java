/*
 * Exposes the menu_elements table through two URI shapes: the collection path, and the collection
 * path followed by a numeric row id. query builds its own SQL and filters the collection by the
 * optional type and channel query parameters. insert, single-row delete, update and bulkInsert
 * pass the table name and CONTENT_URI to ContentProviderCommonOperations. Queries and the
 * whole-table delete use the shared DBHelper instance directly. delete and update are synchronized
 * on the provider, so those two never overlap on one instance; query, insert and bulkInsert are
 * not synchronized.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.models.Menu;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * ContentProvider for managing of the application's menu elements.
 */
public class MenuContentProvider extends ContentProvider {

    /**
     * Authority that the provider's manifest declaration has to match; CONTENT_URI and every
     * matcher rule are built from it.
     */
    public static final String AUTHORITY = "cl.lanrimex.ing.adi.ucursos.providers.menuelements";

    private static final String BASE_PATH = "courses";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    /**
     * Codes returned by sURIMatcher to pick a switch branch; they only need to differ from each
     * other and from NO_MATCH.
     */
    private static final int ELEMENTS_ALL = 10;
    private static final int ELEMENTS_ONE = 20;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", ELEMENTS_ONE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, ELEMENTS_ALL);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The caller's projection, selection, selection arguments and sort order are not used; the
     * columns, filter and order come only from the URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A URI that matches neither rule yields NO_MATCH and falls to the default branch, which
        // throws.
        int uriType = sURIMatcher.match(uri);
        String query = String.format(Locale.getDefault(),
                "SELECT e.* FROM %s AS e ", "menu_elements");

        switch (uriType) {
            case ELEMENTS_ALL:
                // Only the type and channel query parameters are read, each mapped to its column
                // on the e alias; any other parameter has no effect on the result.
                Map<String, String> mapping = new HashMap<>();
                mapping.put("type", String.format("e.%s", "type"));
                mapping.put("channel", String.format("e.%s", "channel"));

                String where = "";

                for (String column: mapping.keySet()) {
                    // sqlEscapeString wraps the value in single quotes and doubles any quote
                    // inside it, so each parameter is compared as a string literal.
                    if (uri.getQueryParameter(column) != null) {
                        where += String.format(" %s = %s AND ", mapping.get(column),
                                DatabaseUtils.sqlEscapeString(uri.getQueryParameter(column)));
                    }
                }

                where = where.replaceAll(" AND $", "");

                // With neither parameter present there is no WHERE clause, and every row is
                // returned ordered by _id ascending.
                if (where.length() > 0) {
                    query += " WHERE" + where;
                }

                query += String.format(" ORDER BY e.%s ASC", "_id");
                break;
            case ELEMENTS_ONE:
                // Locale.US keeps the id in ASCII digits whatever the device locale; for
                // …/courses/42 this appends " WHERE e._id = 42".
                query += String.format(Locale.US, " WHERE e.%s = %d",
                        "_id", Long.parseLong(uri.getLastPathSegment()));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        DBHelper dbHelper = DBHelper.getInstance(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Values are already inlined into the SQL, so no bind arguments are passed; the cursor is
        // returned open and the caller must close it.
        Cursor cursor = db.rawQuery(query, null);
        // Registers the request URI on the cursor so that a change notified on that URI can make
        // observers of the cursor reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Only the collection URI accepts inserts; the channel column name and this row's channel
     * value are passed next to the full values.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        int uriType = sURIMatcher.match(uri);
        Uri result;

        switch (uriType) {
            case ELEMENTS_ALL:
                result = ContentProviderCommonOperations.insert(getContext(), "menu_elements",
                        new String[] {"channel"},
                        new String[] {contentValues.getAsString("channel")},
                        CONTENT_URI, contentValues);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return result;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        int rowsAffected = 0;

        switch (uriType) {
            // A null where clause removes every row in menu_elements.
            case ELEMENTS_ALL:
                rowsAffected += DBHelper.getInstance(getContext()).getWritableDatabase()
                        .delete("menu_elements", null, null);
                break;
            case ELEMENTS_ONE:
                Long id;
                try {
                    id = Long.parseLong(uri.getLastPathSegment());
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }

                rowsAffected += ContentProviderCommonOperations.delete(getContext(),
                        "menu_elements", id, CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notify changes to monitors
        if (rowsAffected > 0) {
            // The collection URI is notified, not the request URI, and only when at least one row
            // was removed.
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }

        return rowsAffected;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        int rowsAffected;

        switch (uriType) {
            // Only single-row URIs can be updated; a collection URI throws. The id is parsed
            // without a try block here, so an overflowing id surfaces as NumberFormatException.
            case ELEMENTS_ONE:
                rowsAffected = ContentProviderCommonOperations.update(getContext(), "menu_elements",
                        Long.parseLong(uri.getLastPathSegment()), contentValues, CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsAffected;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValues) {
        int uriType = sURIMatcher.match(uri);
        int rowsCreated;

        switch (uriType) {
            case ELEMENTS_ALL:
                // Menu.ALL_COLUMNS gives the common helper the column set for every row; the
                // returned count is whatever that helper reports.
                rowsCreated = ContentProviderCommonOperations.bulkInsert(
                        getContext(),
                        "menu_elements",
                        Menu.ALL_COLUMNS,
                        contentValues,
                        CONTENT_URI
                );
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsCreated;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, matched or not.
        return null;
    }
}
