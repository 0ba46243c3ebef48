package cl.lanrimex.ing.adi.ucursos.models;

import android.content.Context;
import android.net.Uri;

import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;

import java.util.Locale;

import org.json.JSONObject;

/**
 * One element of the drawer menu, stored as a row of menu_elements through MenuContentProvider.
 */
public class Menu extends BaseModel {
    /** Name of the SQL table for menu elements */
    public static final String TABLE_NAME = "menu_elements";

    /* Column names */
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_ICON_URL = "icon_url";
    /**
     * Unlike the other columns, this one has the same short name as its JSON key.
     */
    public static final String COLUMN_SUBTITLE = "st";

    /* Additional constants */
    public static final String[] ALL_COLUMNS = {
            COLUMN_TYPE,
            COLUMN_CHANNEL,
            COLUMN_TITLE,
            COLUMN_URL,
            COLUMN_ICON_URL,
            COLUMN_SUBTITLE
    };

    /**
     * Creates a menu element from a JSON item of the platform's menu
     *
     * @param item menu item: "c" channel, "t" title, "u" url, "i" icon url, "st" subtitle
     * @param type section the item belongs to (its drawer header), or
     *             MenuUtilities.USER_HEADER_TYPE for the user row
     */
    public Menu(JSONObject item, String type) {
        super();
        // Missing keys are stored as empty strings, which the drawer treats as absent.
        data.put(COLUMN_TYPE, type);
        data.put(COLUMN_CHANNEL, item.optString("c"));
        data.put(COLUMN_TITLE, item.optString("t"));
        data.put(COLUMN_URL, item.optString("u"));
        data.put(COLUMN_ICON_URL, item.optString("i"));
        data.put(COLUMN_SUBTITLE, item.optString("st"));
    }

    @Override
    /** @see BaseModel#getContentProviderUri() */
    public Uri getContentProviderUri() {
        return MenuContentProvider.CONTENT_URI;
    }

    /**
     * Deletes all the menu elements in the database
     *
     * @param cx Context to call getContentResolver from
     * @return the number of rows deleted from the database
     */
    public static int deleteAll(Context cx) {
        // A null selection deletes every row of the table.
        return cx.getContentResolver().delete(MenuContentProvider.CONTENT_URI, null, null);
    }

    public static String getSqlCreateQuery() {
        // Only %s placeholders are used, so the locale does not change the text. COLUMN_ID is the
        // autoincrement key, and IF NOT EXISTS leaves an existing table untouched.
        return String.format(Locale.getDefault(), "CREATE TABLE IF NOT EXISTS '%s' " +
                        "('%s' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR " +
                        ");",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_TYPE,
                COLUMN_CHANNEL,
                COLUMN_TITLE,
                COLUMN_URL,
                COLUMN_ICON_URL,
                COLUMN_SUBTITLE
        );
    }
}
