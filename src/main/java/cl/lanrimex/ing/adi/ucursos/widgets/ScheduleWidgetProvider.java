package cl.lanrimex.ing.adi.ucursos.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;

/**
 * Widget con el horario del día. La lista la llena ScheduleWidgetService; las sincronizaciones de
 * eventos la refrescan con notifyAppWidgetViewDataChanged sobre R.id.schedule_list_view.
 */
public class ScheduleWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent mainIntent = MainActivity.getNewActivityIntent(context);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Mutable: las filas completan esta plantilla con su fill-in intent (Android 12 en adelante).
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Request code 0 with FLAG_UPDATE_CURRENT means every update reuses one PendingIntent,
        // refreshed with this intent and shared by all the widgets.
        PendingIntent openApp = PendingIntent.getActivity(context, 0, mainIntent, flags);

        // Each widget gets its own RemoteViews and a service intent that carries its id.
        for (int appWidgetId : appWidgetIds) {
            Intent serviceIntent = new Intent(context, ScheduleWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Un data distinto por widget, para que el sistema no confunda sus adapters.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_schedule);
            views.setRemoteAdapter(R.id.schedule_list_view, serviceIntent);
            // schedule_empty is shown while the adapter has no rows.
            views.setEmptyView(R.id.schedule_list_view, R.id.schedule_empty);
            views.setPendingIntentTemplate(R.id.schedule_list_view, openApp);
            // The title opens the app directly; the rows open it through the template.
            views.setOnClickPendingIntent(R.id.schedule_title, openApp);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // La actualización periódica vuelve a leer la lista, por si cambió el día.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.schedule_list_view);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
