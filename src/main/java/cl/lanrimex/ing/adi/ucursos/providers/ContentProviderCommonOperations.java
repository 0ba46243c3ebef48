package cl.lanrimex.ing.adi.ucursos.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;

import java.util.Locale;

/**
 * This static class contains common operations used by the content providers,
 * to reduce code duplicity.
 */
class ContentProviderCommonOperations {

    /**
     * OR REPLACE makes a bulk insert overwrite rows that violate a unique constraint instead of
     * failing.
     */
    private static final String BULK_INSERT_QUERY = "INSERT OR REPLACE INTO %s %s VALUES %s";

    /**
     * Inserts a value into the local DB. If a row matching the given field values
     * already exists, the URI of that row is returned instead.
     */
    static Uri insert(Context context, String table, String[] fields, String[] values, Uri baseUri, ContentValues params){
        String where = null;
        // With mismatched or null arrays, where stays null and the lookup below matches any row in
        // the table.
        if (fields != null && values != null && fields.length == values.length) { // look for an existing row that matches the given field values
            where = "";
            int i = 0;
            for (String field : fields) {
                where += String.format("%s = %s AND ", field, DatabaseUtils.sqlEscapeString(values[i])); // manual emulation of bindAllArgsAsStrings() for raw queries
                i++;
            }
            where = where.replaceAll(" AND $", "");
        }

        Cursor existing = DBHelper.getInstance(context).getReadableDatabase().query(table, null, where, null, null, null, null);
        long id;
        if (existing.moveToNext()) {
            // Column 0 is read as the id, so the table's first column must be its _id.
            id = existing.getLong(0);
            existing.close();
        } else {
            existing.close();
            ContentValues rowValues = new ContentValues(params);
            // _id is removed so SQLite assigns a new id rather than taking one from the caller.
            if (rowValues.getAsLong(BaseColumns._ID) != null) {
                rowValues.remove(BaseColumns._ID);
            }
            id = DBHelper.getInstance(context).getWritableDatabase().insert(table, null, rowValues);
        }

        // insert returns -1 on failure; that and any non-positive id give a null URI.
        if (id < 1) {
            return null;
        }

        context.getContentResolver().notifyChange(baseUri, null);

        // construct and return the URI of the newly inserted row
        return ContentUris.withAppendedId(baseUri, id);
    }

    /**
     * Deletes a value in the local DB.
     */
    static int delete(Context context, String table, long id, Uri baseUri){
        // Ids below 1 are never assigned by SQLite, so nothing is deleted and nothing is notified.
        if (id < 1)
            return 0;

        String where = String.format(Locale.getDefault(), "%s = ?", BaseColumns._ID);
        int rowsDeleted = DBHelper.getInstance(context).getWritableDatabase().delete(table, where, new String[]{String.valueOf(id)});

        // if rows were deleted then we notify every content (cursor) that corresponds to the URI
        if (baseUri != null && rowsDeleted > 0) {
            context.getContentResolver().notifyChange(baseUri, null);
        }
        return rowsDeleted;
    }

    /**
     * Updates a value in the local DB.
     */
    static int update(Context context, String table, long id, ContentValues params, Uri baseUri){
        if (id < 1)
            return 0;

        ContentValues rowValues = new ContentValues(params);
        // _id is removed so an update can never move a row to another id.
        if(rowValues.getAsLong(BaseColumns._ID) != null){
            rowValues.remove(BaseColumns._ID);
        }

        String where = String.format(Locale.getDefault(), "%s = ?", BaseColumns._ID);
        int rowsUpdated = DBHelper.getInstance(context).getWritableDatabase().update(table, rowValues, where, new String[]{String.valueOf(id)});

        // if the update was successfully then we notify every content (cursor) that corresponds to the URI
        if (baseUri != null && rowsUpdated > 0) {
            context.getContentResolver().notifyChange(baseUri, null);
        }
        return rowsUpdated;
    }

    static int bulkInsert(Context context, String table, String[] fields, ContentValues[] values, Uri baseUri){
        if (values == null)
            return 0;

        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Built once per call, e.g. fields {a,b} gives "INSERT OR REPLACE INTO t (a,b) VALUES
        // (?,?)".
        String INSERT = String.format(BULK_INSERT_QUERY, table, getSQLColumnNames(fields), getSQLColumnValues(fields));
        // A single transaction makes the batch all or nothing and avoids a commit for each row.
        db.beginTransaction();
        int inserted = 0;
        // One statement, compiled once, serves every row and is closed when the batch ends.
        try (SQLiteStatement statement = db.compileStatement(INSERT)) {
            for (ContentValues value : values) {
                if (value == null)
                    continue;

                statement.clearBindings();

                for (int i = 0; i < fields.length; i++) {
                    // A key missing from the values leaves its placeholder unbound, which SQLite
                    // treats as NULL.
                    if (value.containsKey(fields[i])) {
                        String val = value.getAsString(fields[i]);
                        if (val == null) {
                            statement.bindNull(i + 1);
                        } else {
                            statement.bindString(i + 1, val);
                        }
                    }
                }

                if (statement.executeInsert() != -1)
                    ++inserted;
            }
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException err) {
            err.printStackTrace();
            // The transaction is rolled back, so none of the batch's rows stay.
            inserted = 0;
        } finally {
            if (db.inTransaction()) {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }

        // if rows were inserted then we notify every content (cursor) that corresponds to the URI
        if (inserted > 0) {
            context.getContentResolver().notifyChange(baseUri, null);
        }
        return inserted;
    }

    static String getSQLColumnNames(String[] columns) {
        int i, ncolumns = columns.length;
        String coldecl = "";
        for (i = 0; i < ncolumns; ++i)
            coldecl += columns[i] + ",";
        // The trailing comma is removed, e.g. {a,b} gives "(a,b)".
        return "(" + coldecl.replaceAll(",$", "") + ")";
    }

    static String getSQLColumnValues(String[] columns) {
        String col = "";
        for (String ignored : columns)
            col += "?,";
        // One placeholder per column, e.g. three columns give "(?,?,?)".
        return "(" + col.replaceAll(",$", "") + ")";
    }
}
