package cl.lanrimex.ing.adi.ucursos.models;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import androidx.core.graphics.ColorUtils;

import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.ColorsUtilities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event extends BaseModel {
    /** Name of the SQL table for events */
    public static final String TABLE_NAME = "events";

    /* Column names */
    public static final String COLUMN_HASH = "hash";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_ROOMS = "rooms";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_UPDATE_TIME = "update_time";
    public static final String COLUMN_DAY_OF_WEEK = "day_of_week";
    public static final String COLUMN_START_TIME_STR = "start_time_str";
    public static final String COLUMN_END_TIME_STR = "end_time_str";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_CODE = "code";

    /* Additional constants */
    public static final String[] ALL_COLUMNS = {
            COLUMN_HASH,
            COLUMN_TYPE,
            COLUMN_ROOMS,
            COLUMN_TEXT,
            COLUMN_UPDATE_TIME,
            COLUMN_DAY_OF_WEEK,
            COLUMN_START_TIME_STR,
            COLUMN_END_TIME_STR,
            COLUMN_DATE,
            COLUMN_CHANNEL,
            COLUMN_TITLE,
            COLUMN_CODE
    };

    /** Array of RGB colors to be used as event's background color */
    public static int[] BACKGROUND_COLORS  = makeColors(0.65f, 0.85f);

    /** Night mode array of RGB colors to be used as event's background color */
    public static int[] BACKGROUND_COLORS_DARK = makeColors(0.25f, 0.3f);

    private static int[] makeColors(float saturation, float lightness) {
        // Hue values (H of the HSL model) is described in [0, 360)
        // We want a set of 360 different colors with an interval as big as possible
        // (to a better distinction between colors).
        // Greatest common divisor of 53 and 360 is 1, so we use this (prime) number.
        // From, h = (53 * i + 10) % 360 , for i in [0, 360), we get:
        // h = 10, 63, 116, 169, ..., 317
        // So consecutive colors are 53 degrees apart.

        int[] reducedColorSet = new int[360];
        float hsl[] = new float[] { 0.0f, saturation, lightness };

        for (int i = 0; i < reducedColorSet.length; i++) {
            // Gcd(53, 360) is 1, so the 360 hues are all distinct; e.g. i = 1 gives 63 and i = 7
            // gives (371 + 10) % 360 = 21.
            hsl[0] = (53 * i + 10) % 360;
            reducedColorSet[i] = ColorUtils.HSLToColor(hsl);
        }
        return reducedColorSet;
    }

    /**
     * Empty constructor
     */
    public Event() {
    }

    /**
     * Creates an event from a JSON object
     *
     * @param hash unique hash identifying the event
     * @param type type of the event
     * @param rooms list of rooms related to the event
     * @param text text describing the event
     * @param dayOfWeek day of week
     * @param startTimeStr start time in string format
     * @param endTimeStr end time in string format
     * @param date event date
     * @param channel event channel
     * @param title event title
     * @param code event code
     */
    // JSON Annotations
    @JsonCreator
    public Event(@JsonProperty("id") String hash,
                 @JsonProperty("tipo") String type,
                 @JsonProperty("salas") String rooms,
                 @JsonProperty("texto") String text,
                 @JsonProperty("dia_semana") int dayOfWeek,
                 @JsonProperty("hora_ini") String startTimeStr,
                 @JsonProperty("hora_fin") String endTimeStr,
                 @JsonProperty("fecha") String date,
                 @JsonProperty("c") String channel,
                 @JsonProperty("t") String title,
                 @JsonProperty("codigo") String code) {
        super();
        data.put(COLUMN_HASH, hash);
        data.put(COLUMN_TYPE, type);
        data.put(COLUMN_ROOMS, rooms);
        data.put(COLUMN_TEXT, text);
        data.put(COLUMN_DAY_OF_WEEK, dayOfWeek);
        data.put(COLUMN_START_TIME_STR, startTimeStr);
        data.put(COLUMN_END_TIME_STR, endTimeStr);
        data.put(COLUMN_DATE, date);
        data.put(COLUMN_CHANNEL, channel);
        data.put(COLUMN_TITLE, title);
        data.put(COLUMN_CODE, code);
        // A new event starts with an update time of 0 until something else sets it.
        data.put(COLUMN_UPDATE_TIME, 0);
    }

    @Override
    /** @see BaseModel#getContentProviderUri() */
    public Uri getContentProviderUri() {
        return EventsContentProvider.CONTENT_URI;
    }

    /**
     * Deletes all the events in the database
     *
     * @param cx Context to call getContentResolver from
     * @return the number of rows deleted from the database
     */
    public static int deleteAll(Context cx) {
        return cx.getContentResolver().delete(EventsContentProvider.CONTENT_URI, null, null);
    }

    /**
     * Delete the events from all the academic channels
     *
     * @param cx Context to call getContentResolver from
     * @return the number of rows deleted from the database
     */
    public static int deleteCourseEvents(Context cx) {
        return cx.getContentResolver().delete(EventsContentProvider.CONTENT_URI,
                COLUMN_CHANNEL + " NOT LIKE 'usuario.%.mi_calendario'",
                null);
    }

    /**
     * Pick a color for the given channel.
     *
     * If the channel is found among the event channels and its row fits in
     * BACKGROUND_COLORS, use a color from BACKGROUND_COLORS (or
     * BACKGROUND_COLORS_DARK in night mode).
     * Otherwise, use ColorsUtilities.getEventsColorByChannelPosition.
     *
     * @param cx Context to call getContentResolver from
     * @param channel the channel for which we want the color
     */
    public static int getChannelColor(Context cx, String channel) {
        List<String> channels = new ArrayList<>();

        int channelRow = 0;

        // Get all the channels and their respective row on a calendar
        // row is 0 for the first calendar, 1 for the second one and so on.
        Uri.Builder b = EventsContentProvider.CONTENT_URI.buildUpon();
        b.appendEncodedPath("channels");
        // The provider query runs under this process's own identity; the finally block restores
        // the caller's identity even if the query throws.
        final long token = Binder.clearCallingIdentity();
        Cursor c;
        try {
            c = cx.getContentResolver().query(b.build(), null, null, null, null);
        } finally {
            // Restores the identity of the calling process
            Binder.restoreCallingIdentity(token);
        }
        // The loop stops at the first matching channel, so channelRow is its index; with no match
        // it ends up equal to the number of channels.
        while (c.moveToNext()) {
            String eventChannel = c.getString(c.getColumnIndex(Event.COLUMN_CHANNEL));
            channels.add(eventChannel);
            if (eventChannel.equals(channel)) {
                break;
            }
            channelRow++;
        }
        c.close();

        // A result below 0 means the channel was not found, and channelRow is then past the last
        // row.
        int position = channels.indexOf(channel);
        // Unknown channels, or rows beyond the 360 palette entries, fall back to a colour picked
        // by row position.
        if (channelRow > BACKGROUND_COLORS.length - 1 || position < 0) {
            return ColorsUtilities.getEventsColorByChannelPosition(channelRow, 32);
        } else {
            int[] otherColors = BACKGROUND_COLORS;
            if ((cx.getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                otherColors = BACKGROUND_COLORS_DARK;
            }
            // Position is already below the palette length here, so the modulo leaves it
            // unchanged.
            return otherColors[position % otherColors.length];
        }
    }

    public static String getSqlCreateQuery() {
        // The UNIQUE constraint on hash lets the database reject a second row for the same event.
        return String.format(Locale.getDefault(), "CREATE TABLE IF NOT EXISTS '%s' " +
                        "('%s' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' INTEGER, " +
                        "'%s' INTEGER, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "'%s' VARCHAR, " +
                        "UNIQUE ('%s') " +
                        ");",
                TABLE_NAME,
                COLUMN_ID,
                COLUMN_HASH,
                COLUMN_TYPE,
                COLUMN_ROOMS,
                COLUMN_TEXT,
                COLUMN_UPDATE_TIME,
                COLUMN_DAY_OF_WEEK,
                COLUMN_START_TIME_STR,
                COLUMN_END_TIME_STR,
                COLUMN_DATE,
                COLUMN_CHANNEL,
                COLUMN_TITLE,
                COLUMN_CODE,
                COLUMN_HASH
        );
    }

}
