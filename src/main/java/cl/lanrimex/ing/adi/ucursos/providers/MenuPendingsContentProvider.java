/*
 * Declares an authority, a content URI and a URI matcher for menu pending counts. Every
 * ContentProvider method returns a fixed value: query, insert and getType return null; delete and
 * update report zero rows; onCreate returns false.
 */
package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * ContentProvider for managing of the application's course menu pending count data.
 */
public class MenuPendingsContentProvider extends ContentProvider {

    public static final String AUTHORITY = "cl.lanrimex.ing.adi.ucursos.providers.menuelementspendingcounts";

    private static final String BASE_PATH = "menuelementspendingcounts";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    private static final int ELEMENTS_ALL = 10;
    private static final int ELEMENTS_ONE = 20;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Same rule pair as MenuContentProvider: a trailing digit segment maps to ELEMENTS_ONE,
        // the bare path to ELEMENTS_ALL.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", ELEMENTS_ONE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, ELEMENTS_ALL);
    }

    @Override
    public boolean onCreate() {
        // A false result tells the system the provider did not load successfully.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
