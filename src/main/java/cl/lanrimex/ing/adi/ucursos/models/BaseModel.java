/*
 * Keeps one record's columns in a ContentValues map and maps create, read, update and delete onto
 * a content provider whose base URI each subclass supplies. create inserts the map and stores the
 * new row id taken from the returned URI. update and delete address that row by appending getId()
 * to the base URI, so the map must already hold an id.
 */
package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

abstract public class BaseModel {

    public static final String COLUMN_ID = "_id";

    ContentValues data;

    public BaseModel()
    {
        data = new ContentValues();
    }

    public abstract Uri getContentProviderUri();

    public void setId(long id)
    {
        data.put(COLUMN_ID, id);
    }

    public long getId()
    {
        // Unboxes the stored value, so a model with no id set throws NullPointerException.
        return data.getAsLong(COLUMN_ID);
    }

    public Uri create(Context cx)
    {
        Uri uri = cx.getContentResolver().insert(getContentProviderUri(), getContentValues());
        // The provider's URI ends with the new row id, e.g. ".../42" sets id 42.
        setId(Long.parseLong(uri.getLastPathSegment()));
        return uri;
    }

    public boolean read(Context cx, long id)
    {
        Uri uri = ContentUris.withAppendedId(getContentProviderUri(), id);
        Cursor c = cx.getContentResolver().query(uri,null,null,null,null);
        if (c.moveToNext())
        {
            // Only the first matching row is copied, overwriting keys already in the map.
            DatabaseUtils.cursorRowToContentValues(c, data);
            c.close();
            return true;
        }

        c.close();
        return false;
    }

    public int update(Context cx)
    {
        Uri modelUri = ContentUris.withAppendedId(getContentProviderUri(), getId());
        return cx.getContentResolver().update(modelUri, getContentValues(),null,null);
    }

    public boolean delete(Context cx)
    {
        Uri modelUri = ContentUris.withAppendedId(getContentProviderUri(), getId());
        int deleted = cx.getContentResolver().delete(modelUri, null, null);
        // Any count other than exactly one deleted row reports failure.
        return deleted == 1;
    }

    public ContentValues getContentValues() {
        return data;
    }

    public void putValue(String key, String value) {
        data.put(key, value);
    }

    public void putValue(String key, int value) {
        data.put(key, value);
    }
}
