/*
 * Binds calendar event rows from a cursor. newView only inflates the row layout, and bindView
 * fills it from named columns: a background colour chosen from the channel, the title, the type
 * with its code, the time range and the rooms. Every row is reported as disabled.
 */
package cl.lanrimex.ing.adi.ucursos.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.models.Event;

import java.util.Locale;

public final class EventsCursorAdapter extends CursorAdapter {
    public EventsCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The colour comes from Event.getChannelColor for the row's channel, so events of one
        // channel share a background.
        int backgroundColor = Event.getChannelColor(context, cursor.getString(cursor.getColumnIndex("channel")));
        view.setBackgroundColor(backgroundColor);

        TextView courseName = (TextView) view.findViewById(R.id.event_course_name);
        courseName.setText(cursor.getString(cursor.getColumnIndex("title")));

        TextView eventType = (TextView) view.findViewById(R.id.event_type);
        int columTypeIndex = cursor.getColumnIndex("type");
        // Joins type and code with a dash: type "Clase" and code "CC1" give "Clase - CC1".
        eventType.setText(String.format(Locale.getDefault(), "%s - %s", cursor.getString(columTypeIndex), cursor.getString(cursor.getColumnIndex("code"))));

        TextView eventText = (TextView) view.findViewById(R.id.event_text);
        int startTimeIndex = cursor.getColumnIndex("start_time_str");
        int endTimeIndex = cursor.getColumnIndex("end_time_str");
        // Start and end texts come from the cursor as they are, joined by a localized word:
        // "10:15", the preposition, then "11:45".
        eventText.setText(String.format("%s %s %s", cursor.getString(startTimeIndex), context.getResources().getString(R.string.events_range_preposition), cursor.getString(endTimeIndex)));

        TextView eventRooms = (TextView) view.findViewById(R.id.event_rooms);
        String rooms = cursor.getString(cursor.getColumnIndex("rooms"));
        // A null or empty rooms value shows the localized not-available abbreviation instead of a
        // blank.
        rooms = TextUtils.isEmpty(rooms) ? context.getResources().getString(R.string.not_available_abbr) : rooms;
        eventRooms.setText(rooms);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.fragment_events_day_page_row, parent, false);
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes rows neither clickable nor selectable.
        return false;
    }
}
