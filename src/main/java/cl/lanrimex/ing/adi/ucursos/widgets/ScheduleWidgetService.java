/*
 * Supplies the rows of the schedule widget's list from a cursor of today's events read from
 * EventsContentProvider. The cursor is the only state shared between the factory's calls.
 * onDataSetChanged replaces it, getCount and getViewAt read it, and onDestroy closes it. Each row
 * shows title, start–end time and rooms, and fills in the widget's click template.
 */
package cl.lanrimex.ing.adi.ucursos.widgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;

import java.util.Calendar;

/**
 * Entrega al widget ScheduleWidgetProvider las filas con los eventos del día.
 */
public class ScheduleWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent's widget id is not read, so every widget instance gets the same list.
        return new ScheduleRemoteViewsFactory(getApplicationContext());
    }

    /**
     * Lee de EventsContentProvider los eventos cuyo day_of_week es el de hoy (1 lunes ... 7 domingo,
     * como en DayEventsPageFragment).
     */
    static class ScheduleRemoteViewsFactory implements RemoteViewsFactory {

        private final Context context;
        /**
         * Null before the first load and after onDestroy; getCount and getViewAt then act as if
         * the list were empty.
         */
        private Cursor cursor;

        ScheduleRemoteViewsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // The old cursor is closed before it is replaced, so each refresh leaves only one
            // cursor open.
            if (cursor != null) {
                cursor.close();
            }
            // Calendar: domingo 1 ... sábado 7; la tabla: lunes 1 ... domingo 7.
            int dayOfWeek = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            // Worked values: Sunday (1) gives (1+5)%7+1 = 7, Monday (2) gives 1, Saturday (7)
            // gives 6. The day reaches the provider as the day_of_week query parameter.
            Uri uri = EventsContentProvider.CONTENT_URI.buildUpon()
                    .appendQueryParameter("day_of_week", String.valueOf(dayOfWeek))
                    .build();
            // Lo llama el proceso del launcher a través de binder: la consulta va con la identidad propia.
            final long token = Binder.clearCallingIdentity();
            try {
                // A null result from query is kept and counted as zero rows.
                cursor = context.getContentResolver().query(uri, null, null, null, null);
            } finally {
                // Restored in finally, so a failing query does not leave this thread running with
                // the cleared identity.
                Binder.restoreCallingIdentity(token);
            }
        }

        @Override
        public void onDestroy() {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        @Override
        public int getCount() {
            // Zero rows means the widget shows its R.id.schedule_empty view.
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // A position the cursor cannot reach, for example after the list shrank since
            // getCount, yields null, and the host shows its default loading view.
            if (cursor == null || !cursor.moveToPosition(position)) {
                return null;
            }
            String rooms = cursor.getString(cursor.getColumnIndex(Event.COLUMN_ROOMS));

            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_schedule_row);
            row.setTextViewText(R.id.schedule_row_title, cursor.getString(cursor.getColumnIndex(Event.COLUMN_TITLE)));
            row.setTextViewText(R.id.schedule_row_time, String.format("%s - %s",
                    cursor.getString(cursor.getColumnIndex(Event.COLUMN_START_TIME_STR)),
                    cursor.getString(cursor.getColumnIndex(Event.COLUMN_END_TIME_STR))));
            // A null rooms value is shown as empty text.
            row.setTextViewText(R.id.schedule_row_rooms, rooms == null ? "" : rooms);
            // Completa la plantilla del widget, que abre la aplicación.
            row.setOnClickFillInIntent(R.id.schedule_row, new Intent());
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions and hasStableIds is false, so an id may point to a different
            // event after each reload.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
