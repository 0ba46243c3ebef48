/*
 * Lists the user's push subscriptions in a sticky-header list and lets each one be switched on or
 * off. onCreate builds the adapter, attaches it to the list and calls load, which fetches the rows
 * with a GET and replaces the adapter's contents. Tapping a row's checkbox passes that row's
 * JSONObject to toggle, which POSTs the opposite state. On a confirmed change, toggle writes the
 * new estado into that same object, so the adapter's rows and the server stay in step. The adapter
 * is the only state the network callbacks share with the activity.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.adapters.ChannelsSettingsAdapter;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.utilities.MessageUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Suscripciones del usuario a las notificaciones de sus canales, agrupadas bajo encabezados.
 * Cada fila de /usuario/_/mis_canales/suscripciones trae "t" (encabezado), "servicio", "i" (ícono),
 * "estado" (1 suscrito, 0 no), "can_id" (canal) y "not_id" (fuente); marcar o desmarcar una fila
 * envía el nuevo estado a /usuario/_/mis_canales/suscribir.
 */
public class ChannelsSettingsActivity extends AppCompatActivity {

    /**
     * Holds the very JSONObject instances that toggle changes, so notifyDataSetChanged redraws
     * each row from its current estado.
     */
    private ChannelsSettingsAdapter adapter;

    public static Intent getNewActivityIntent(Context context) {
        return new Intent(context, ChannelsSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_settings);
        setTitle(R.string.channels_settings);

        adapter = new ChannelsSettingsAdapter(this, new ArrayList<JSONObject>()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A listener is set on every getView call, so a recycled row's checkbox acts on
                // its new position rather than the one it was first built for.
                View row = super.getView(position, convertView, parent);
                row.findViewById(R.id.channel_checkbox).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getItem is read when the click happens, so it toggles whichever object
                        // sits at that position at that moment.
                        toggle(getItem(position));
                    }
                });
                return row;
            }
        };
        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.channels_settings_list);
        listView.setAdapter(adapter);

        // load runs on every onCreate, so a recreated activity fetches the list again.
        load();
    }

    private void load() {
        UcursosApi.getInstance(this)
                .makeGetRequest("/usuario/_/mis_canales/suscripciones?not_id=PUSH")
                .asyncExecute(new UcursosApiJsonCallback(this) {
                    @Override
                    public void onUcursosApiSuccess(Object response) {
                        // Any response that is not a JSON array leaves the list unchanged and
                        // shows no message.
                        if (!(response instanceof JSONArray)) {
                            return;
                        }
                        JSONArray channels = (JSONArray) response;
                        List<JSONObject> items = new ArrayList<>();
                        for (int i = 0; i < channels.length(); i++) {
                            // Entries that are not objects come back as null and are skipped, so
                            // [{...}, 5] yields one row.
                            JSONObject channel = channels.optJSONObject(i);
                            if (channel != null) {
                                items.add(channel);
                            }
                        }
                        // Clearing before addAll replaces the rows instead of appending, so a
                        // repeated load does not duplicate them.
                        adapter.clear();
                        adapter.addAll(items);
                    }

                    @Override
                    public void onUcursosApiError(UcursosError error) {
                        MessageUtilities.Toast(ChannelsSettingsActivity.this, error.getDescription());
                    }
                });
    }

    /**
     * Pide el estado contrario al de la fila; la fila toma el nuevo estado sólo cuando el servidor
     * responde status 1 (y un canal apagado pierde sus noticias), y si no vuelve a mostrar el que tenía.
     */
    private void toggle(final JSONObject channel) {
        // Only estado 1 counts as subscribed. A value of 1 gives 0, while 0, a missing key or any
        // other value such as 2 gives 1.
        final int estado = channel.optInt("estado", 0) == 1 ? 0 : 1;

        Map<String, String> body = new HashMap<>();
        body.put("can_id", channel.optString("can_id"));
        // Falls back to "PUSH", the same source that load asks for, when the row has no not_id.
        body.put("not_id", channel.optString("not_id", "PUSH"));
        body.put("estado", String.valueOf(estado));

        UcursosApi.getInstance(this)
                .makePostRequest("/usuario/_/mis_canales/suscribir", body)
                .asyncExecute(new UcursosApiJsonCallback(this) {
                    @Override
                    public void onUcursosApiSuccess(Object response) {
                        // A change counts only when the reply is an object with status exactly 1.
                        // Any other body takes the error branch and leaves estado untouched.
                        if (response instanceof JSONObject && ((JSONObject) response).optInt("status", 0) == 1) {
                            try {
                                // The catch exists because put declares JSONException; here the
                                // key is a fixed non-null string.
                                channel.put("estado", estado);
                            } catch (JSONException ignored) {
                            }
                            // Un canal apagado deja de tener noticias en el timeline
                            if (estado == 0) {
                                Feed.deleteByChannels(ChannelsSettingsActivity.this, new String[]{channel.optString("can_id")});
                            }
                        } else {
                            MessageUtilities.Toast(ChannelsSettingsActivity.this, R.string.suscription_error);
                        }
                        // Runs after both branches, so the checkbox is always redrawn from the
                        // object's estado.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onUcursosApiError(UcursosError error) {
                        // Transport or API errors end the same way as a reply without status 1.
                        MessageUtilities.Toast(ChannelsSettingsActivity.this, R.string.suscription_error);
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
