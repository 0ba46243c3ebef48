package cl.lanrimex.ing.adi.ucursos.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.notifications.UcursosNotification;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Feed extends BaseModel {
    /** Name of the SQL table for feeds */
    public static final String TABLE_NAME = "feeds";

    /* Column names */
    public static final String COLUMN_FEED_ID = "feed_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_MODULE_ICON_URL = "module_icon_url";
    public static final String COLUMN_GROUP = "group_";
    public static final String COLUMN_MODULE = "module_";
    public static final String COLUMN_AUTHOR_NAME = "author_name";
    public static final String COLUMN_AUTHOR_ROLE_ICON_URL = "author_role_icon_url";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_SEEN = "seen";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_FROM_PUSH = "from_push";

    /* Additional constants */
    public static final String[] ALL_COLUMNS = {
            COLUMN_FEED_ID,
            COLUMN_TITLE,
            COLUMN_CHANNEL,
            COLUMN_URL,
            COLUMN_DATE,
            COLUMN_MODULE_ICON_URL,
            COLUMN_GROUP,
            COLUMN_MODULE,
            COLUMN_AUTHOR_NAME,
            COLUMN_AUTHOR_ROLE_ICON_URL,
            COLUMN_PRIORITY,
            COLUMN_SEEN,
            COLUMN_CODE,
            COLUMN_DESCRIPTION,
            COLUMN_FROM_PUSH
    };

    @JsonCreator
    public Feed(@JsonProperty("id") String id,
                @JsonProperty("u") String url,
                @JsonProperty("t") String title,
                @JsonProperty("c") String channel,
                @JsonProperty("f") String date,
                @JsonProperty("p") int priority,
                @JsonProperty("i") String module_icon_url,
                @JsonProperty("g") String group,
                @JsonProperty("m") String module,
                @JsonProperty("autor") String author,
                @JsonProperty("cargo") String author_role_icon_url,
                @JsonProperty("new") boolean isNew,
                @JsonProperty("d") String description,
                @JsonProperty("codigo") String code,
                @JsonProperty("from_push") boolean fromPush) {
        super();

        data.put(COLUMN_FEED_ID, id);
        data.put(COLUMN_URL, url);
        data.put(COLUMN_TITLE, title);
        data.put(COLUMN_CHANNEL, channel);
        data.put(COLUMN_DATE, date);
        data.put(COLUMN_PRIORITY, priority);
        data.put(COLUMN_MODULE_ICON_URL, module_icon_url);
        data.put(COLUMN_GROUP, group);
        data.put(COLUMN_MODULE, module);
        data.put(COLUMN_AUTHOR_NAME, author);
        data.put(COLUMN_AUTHOR_ROLE_ICON_URL, author_role_icon_url);
        // The JSON "new" flag is inverted: a new feed is stored as seen = 0, an old one as seen =
        // 1.
        data.put(COLUMN_SEEN, isNew ? 0 : 1);
        data.put(COLUMN_DESCRIPTION, description);
        data.put(COLUMN_CODE, code);
        data.put(COLUMN_FROM_PUSH, fromPush);
    }

    /** Empty constructor */
    public Feed() {
        super();
    }

    @Override
    public Uri getContentProviderUri() {
        return FeedsContentProvider.CONTENT_URI;
    }


    /**
     * Marks as seen all the feeds from the given channel
     *
     * @param cx Context to call getContentResolver from
     * @param channel the channel for which the feeds should be marked as seen
     */
    public static void markAsSeenFromChannel(Context cx, String channel) {
        // A null context or channel makes this a no-op.
        if (cx == null || channel == null)
            return;
        ContentValues values = new ContentValues();
        values.put(COLUMN_SEEN, "1");
        String selection = String.format(Locale.US, "%s = ?", COLUMN_CHANNEL);
        cx.getContentResolver().update(FeedsContentProvider.CONTENT_URI, values, selection, new String[]{channel});
    }

    /**
     * Gets the date of the latest feed, or null if there aren't any feeds
     *
     * @param cx Context to call getContentResolver from
     *
     * @return the date of the latest feed, or null if there aren't any feeds
     */
    public static String getLatestFeedDate(Context cx) {
        String date = null;

        Uri.Builder builder = FeedsContentProvider.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("limit", "1");
        // Push-origin feeds are left out, so the date reflects only feeds from the regular sync.
        builder.appendQueryParameter("push", "0"); //Avoids latest push feeds

        Uri uri = builder.build();
        Cursor c = cx.getContentResolver().query(uri, null, null, null, null);
        if (c.moveToNext()) {
            date = c.getString(c.getColumnIndex(COLUMN_DATE));
        }
        c.close();

        return date;
    }

    /**
     * Gets a list of the feeds that came from a push notification
     *
     * @param cx Context to call getContentResolver from
     *
     * @return a list of the feeds that came from a push notification
     */
    public static List<UcursosNotification> getPushFeeds(Context cx) {
        List<UcursosNotification> feeds = new LinkedList<>();
        Uri uri = FeedsContentProvider.CONTENT_URI.buildUpon()
                .appendPath("push").build();
        Cursor c = cx.getContentResolver().query(uri, null, null, null, null);
        while (c.moveToNext()) {
            // One bad row is dropped so that it does not abort the whole list.
            try {
                UcursosNotification notification = UcursosNotification.fromCursor(c);
                feeds.add(notification);
            } catch (Exception e) {
                // rows that can't be read are skipped
            }
        }
        c.close();
        return feeds;
    }

    /**
     * Deletes the feeds from a list of channels
     *
     * @param cx Context to call getContentResolver from
     * @param channels array with the channel names
     * @return the number of rows deleted from the database
     */
    public static int deleteByChannels(Context cx, String[] channels) {
        // Returns 0 without deleting anything, because an empty IN () list is not valid SQL.
        if (cx == null || channels == null || channels.length == 0)
            return 0;

        String channelsStr = "";
        for (String channel: channels)
            channelsStr += DatabaseUtils.sqlEscapeString(channel) + ",";
        // Drops the trailing comma, e.g. "'a','b'," becomes "'a','b'".
        channelsStr = channelsStr.replaceAll("\\s*,\\s*$", "");
        String selection = String.format(Locale.ENGLISH, "%s IN (%s)", COLUMN_CHANNEL, channelsStr);

        return cx.getContentResolver().delete(FeedsContentProvider.CONTENT_URI, selection, null);
    }

    /**
     * Saves a list of notifications as feeds
     *
     * @param cx Context to call getContentResolver from
     * @param notifications list of notifications to be saved
     * @return the number of rows inserted into the database
     */
    public static int saveFromPush(Context cx, List<UcursosNotification> notifications) {
        // 1. Delete the old feeds
        deleteFeedsFromPush(cx);

        // 2. Save the new feeds
        ContentValues[] entries = new ContentValues[notifications.size()];
        int i = 0;
        for(UcursosNotification notification : notifications) {
            Feed feed = new Feed();

            // Push feeds get priority 0, are marked unseen, and are flagged with from_push = 1 so
            // deleteFeedsFromPush can find them.
            feed.putValue(Feed.COLUMN_PRIORITY, 0);
            feed.putValue(Feed.COLUMN_SEEN, 0);
            feed.putValue(Feed.COLUMN_FROM_PUSH, 1);
            feed.putValue(Feed.COLUMN_GROUP, notification.getGrupo());
            feed.putValue(Feed.COLUMN_FEED_ID, notification.getId());
            feed.putValue(Feed.COLUMN_TITLE, notification.getTitulo());
            feed.putValue(Feed.COLUMN_MODULE_ICON_URL, notification.getImage());
            feed.putValue(Feed.COLUMN_MODULE, notification.getModulo());
            feed.putValue(Feed.COLUMN_DESCRIPTION, notification.getDescripcion());
            feed.putValue(Feed.COLUMN_CHANNEL, notification.getCanal());
            feed.putValue(Feed.COLUMN_URL, notification.getUrl());
            feed.putValue(Feed.COLUMN_DATE, notification.getStrDate());
            feed.putValue(Feed.COLUMN_AUTHOR_NAME, notification.getAutor());
            feed.putValue(Feed.COLUMN_AUTHOR_ROLE_ICON_URL, notification.getCargo());
            feed.putValue(Feed.COLUMN_CODE, notification.getCodigo());

            entries[i] = feed.getContentValues();
            ++i;
        }

        // Returns the inserted row count; an empty list deletes the old push feeds and inserts
        // nothing.
        return cx.getContentResolver().bulkInsert(FeedsContentProvider.CONTENT_URI, entries);
    }

    /**
     * Deletes the push feeds
     *
     * @param cx Context to call getContentResolver from
     * @return the number of rows deleted from the database
     */
    public static int deleteFeedsFromPush(Context cx) {
        // Matches only rows flagged with from_push = 1, the flag saveFromPush sets.
        return cx.getContentResolver().delete(FeedsContentProvider.CONTENT_URI,
                COLUMN_FROM_PUSH + " = 1", null);
    }

    /**
     * Deletes all the feeds
     *
     * @param cx Context to call getContentResolver from
     * @return the number of rows deleted from the database
     */
    public static int deleteAll(Context cx) {
        return cx.getContentResolver().delete(FeedsContentProvider.CONTENT_URI, null, null);
    }

    /**
     * Marks as seen the feeds of the channels that the subscriptions answer
     * (/usuario/_/mis_canales/suscripciones?light=1) reports as seen
     *
     * @param cx Context to call getContentResolver from
     * @param channels array of objects, each with the channel "can_id" and "visto" (1 when the
     *                 channel's news have been seen)
     */
    public static void updateSeenChannels(Context cx, JSONArray channels) {
        if (cx == null || channels == null)
            return;

        List<String> seenChannels = new LinkedList<>();
        String placeholders = "";
        for (int i = 0; i < channels.length(); i++) {
            try {
                JSONObject channel = channels.getJSONObject(i);
                if (channel.optInt("visto", 0) == 1 && !channel.optString("can_id").isEmpty()) {
                    seenChannels.add(channel.getString("can_id"));
                    placeholders += "?,";
                }
            } catch (JSONException e) {
                // entries that are not channel objects are skipped
            }
        }
        if (seenChannels.isEmpty())
            return;

        ContentValues values = new ContentValues();
        values.put(COLUMN_SEEN, 1);
        // One "?" per channel, e.g. two channels give "channel IN (?,?) AND seen = 0".
        String selection = String.format(Locale.US, "%s IN (%s) AND %s = 0",
                COLUMN_CHANNEL, placeholders.replaceAll(",$", ""), COLUMN_SEEN);
        cx.getContentResolver().update(FeedsContentProvider.CONTENT_URI, values, selection,
                seenChannels.toArray(new String[seenChannels.size()]));
    }

    public static String getSqlCreateQuery() {
        // The UNIQUE constraint on feed_id makes a feed fetched again replace its old row.
        return String.format(Locale.getDefault(), "CREATE TABLE IF NOT EXISTS '%s' " +
                        "('%s' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' INTEGER, " +
                        "'%s' INTEGER, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' INTEGER, " +
                        "UNIQUE ('%s') " +
                        ");",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_FEED_ID,
                COLUMN_TITLE,
                COLUMN_CHANNEL,
                COLUMN_URL,
                COLUMN_DATE,
                COLUMN_MODULE_ICON_URL,
                COLUMN_GROUP,
                COLUMN_MODULE,
                COLUMN_AUTHOR_NAME,
                COLUMN_AUTHOR_ROLE_ICON_URL,
                COLUMN_PRIORITY,
                COLUMN_SEEN,
                COLUMN_CODE,
                COLUMN_DESCRIPTION,
                COLUMN_FROM_PUSH,
                COLUMN_FEED_ID
        );
    }
}
