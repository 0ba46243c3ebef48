/*
 * Drives the module drop-down: a CustomSpinner backed by JSON entries that each supply a code "c",
 * title "t", URL "u", icon "i" and pending count "pendientes". update refills the adapter, records
 * each code's position and selects the requested one. updateUsuario fetches the user's menu from
 * the API and passes it to update. Choosing an entry calls the activity's director with its URL,
 * title and code. The spinner's click flag is shared state: update clears it before selecting
 * programmatically, and the listener skips navigation, then re-arms it.
 */
package cl.lanrimex.ing.adi.ucursos.layouts;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ModulesMenu {
    private CustomSpinner spinner;
    private ModuleAdapter menuAdapter;
    private MainActivity activity;
    /**
     * Maps each entry's code to its index in the current menu; with duplicate codes, the later
     * index wins.
     */
    private Map<String, Integer> positions;

    public ModulesMenu(Activity activity, CustomSpinner spinner) {
        // The cast requires the host to be MainActivity; any other Activity throws
        // ClassCastException here.
        this.activity = (MainActivity) activity;
        this.spinner = spinner;
        menuAdapter = new ModuleAdapter(activity, new ArrayList<JSONObject>());
        // Change notification is off so the adds in update do not refresh the spinner one by one;
        // update notifies once after its loop.
        menuAdapter.setNotifyOnChange(false);
        menuAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(menuAdapter);
        positions = new HashMap<>();
    }

    /**
     * Rebuilds the menu and selects the entry whose code matches; an unknown code leaves the
     * selection as it is. A JSONException stops the rebuild, but the spinner is still shown and
     * enabled.
     */
    public void update(JSONArray menu, String code) {
        if(spinner == null) return;
        if(menu == null) return;

        // Disabled during the rebuild so CustomOnItemSelectedListener ignores selections fired
        // while the items change.
        spinner.setEnabled(false);
        try {
            JSONObject last = null;
            menuAdapter.clear();
            // Codes from earlier menus are removed, so a stale code maps to no position.
            positions.clear();
            for(int i = 0; i < menu.length(); ++i){
                last = menu.getJSONObject(i);
                positions.put(menu.getJSONObject(i).getString("c"), i);
                menuAdapter.add(menu.getJSONObject(i));
            }
            menuAdapter.notifyDataSetChanged();
            ActionBar bar = activity.getSupportActionBar();
            if(bar != null) bar.setDisplayShowTitleEnabled(false);
            // The subtitle comes from the last entry, with "titulo" taking precedence over
            // "nombre": {"nombre":"A","titulo":"B"} gives "B". If both are empty, the adapter
            // keeps its previous subtitle.
            String subtitle = "";
            if(last != null){
                if(last.optString("nombre", "").length() > 0) subtitle = last.optString("nombre");
                if(last.optString("titulo", "").length() > 0) subtitle = last.optString("titulo");
            }
            if(!subtitle.equals("")) {
                menuAdapter.setSubtitle(subtitle);
            }
            spinner.setEnabled(true);
            spinner.setVisibility(View.VISIBLE);
            if(positions.get(code) != null) {
                // Clicks are disabled first so this programmatic selection does not navigate; when
                // the listener receives it, it finds click false and only sets it back to true.
                spinner.disableClick();
                spinner.setSelection(positions.get(code));
            }
            // Each rebuild that gets this far installs a new listener in place of the old one.
            spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        } catch (JSONException ignored) { }
        spinner.setEnabled(true);
        spinner.setVisibility(View.VISIBLE);
    }

    public boolean onKeyDownMenu() {
        if(activity == null) return false;
        if(spinner == null) return false;
        // Opens the drop-down only when the spinner is enabled and has entries; true tells the
        // caller the menu key was handled.
        if(spinner.isEnabled()) {
            if (spinner.getCount() > 0) {
                spinner.performClick();
                return true;
            }
        }
        return false;
    }

    public void closeSpinner(){
        // On a Spinner, the detach callback dismisses an open drop-down popup.
        spinner.onDetachedFromWindow();
    }

    public void setSubtitle(String s) {
        menuAdapter.setSubtitle(s);
    }

    public void hide(){
        if(spinner != null) spinner.setVisibility(View.GONE);
    }

    public void updateUsuario(final String code) {
        UcursosApi api = UcursosApi.getInstance(activity);
        api.makePostRequest("/kernel/menu_usuario", null).asyncExecute(new UcursosApiJsonCallback(activity) {
            @Override
            public void onUcursosApiSuccess(Object result) {
                JSONArray modules = (JSONArray) result;
                try {
                    // The first entry is the fallback. Otherwise the first entry whose code
                    // contains code as a substring wins, so "42" matches both "c42" and "c420". An
                    // empty array throws here, and nothing is updated.
                    JSONObject active = modules.getJSONObject(0);
                    for(int i = 0 ; i != modules.length(); ++i){
                        if(modules.getJSONObject(i).getString("c").contains(code)){
                            active = modules.getJSONObject(i);
                            break;
                        }
                    }
                    // The menu is rebuilt around the chosen code, then the subtitle is replaced by
                    // the chosen entry's "titulo" instead of the last entry's; a missing "titulo"
                    // throws after the rebuild has already happened.
                    update(modules, active.getString("c"));
                    setSubtitle(active.getString("titulo"));
                } catch (JSONException ignored) {
                }
            }
        });
    }

    /**
     * Renders drop-down rows with icon, title and pending count, and renders the collapsed
     * selection with its title and one subtitle shared by all positions.
     */
    private class ModuleAdapter extends ArrayAdapter<JSONObject> {
        private String subtitle;

        public ModuleAdapter(Context context, List<JSONObject> modules) {
            super(context, R.layout.fragment_webview_menu_spinner_row, modules);
        }

        @Override
        public View getDropDownView( int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_webview_menu_spinner_row, parent, false);
            }

            if(position >= getCount()){
                return convertView;
            }

            JSONObject module = getItem(position);

            ImageView icon = (ImageView) convertView.findViewById(R.id.webview_menu_icon);
            TextView title = (TextView) convertView.findViewById(R.id.webview_menu_title);
            TextView count = (TextView) convertView.findViewById(R.id.webview_menu_pending_count);

            icon.setVisibility(View.VISIBLE);

            // The icon is loaded only when an "i" URL exists; otherwise a recycled view's image is
            // cleared.
            if (!TextUtils.isEmpty(module.optString("i"))) {
                Glide.with(parent.getContext())
                        .load(module.optString("i"))
                        .into(icon);
            } else {
                Glide.with(parent.getContext()).clear(icon);
            }

            String pending = module.optString("pendientes", "0");
            // A missing count defaults to "0". A count of "0" hides the badge with INVISIBLE, so
            // the row keeps the badge's space.
            if(!"0".equals(pending)){
                count.setText(pending);
                count.setVisibility(View.VISIBLE);
            }else{
                count.setVisibility(View.INVISIBLE);
            }

            title.setText(module.optString("t", ""));
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_webview_menu_spinner_row_selected, parent, false);
            }

            if(position >= getCount()){
                return convertView;
            }

            JSONObject module = getItem(position);

            TextView title = (TextView) convertView.findViewById(R.id.webview_menu_title);
            TextView subtitleTextView = (TextView) convertView.findViewById(R.id.webview_menu_subtitle);

            title.setText(module.optString("t", ""));
            // An empty subtitle leaves the TextView as it was, so a recycled view may still show
            // an earlier subtitle.
            if (!TextUtils.isEmpty(subtitle)) {
                subtitleTextView.setText(subtitle);
            }
            return convertView;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }
    }

    private class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if(spinner == null) return;
            // Selections made while update has the spinner disabled are ignored.
            if(!spinner.isEnabled()) return;
            JSONObject item = menuAdapter.getItem(pos);
            try {
                // click is false only for the selection made by update, so that one skips
                // navigation; user choices open the entry's URL through director.
                if(spinner.click) {
                    activity.director(item.getString("u"), item.getString("t"), item.getString("c"));
                }
                // Re-arms navigation after each handled selection; a missing "u", "t" or "c"
                // throws before this line and leaves the flag as it was.
                spinner.enableClick();
            } catch (JSONException ignored) {}
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    public static class CustomSpinner extends AppCompatSpinner {

        /**
         * True means the next selection comes from the user and should navigate; update sets it to
         * false for its own selection.
         */
        private boolean click = true;

        /**
         * Construct a new spinner with the given context's theme.
         *
         * @param context The Context the view is running in, through which it can
         *                access the current theme, resources, etc.
         */
        public CustomSpinner(Context context) {
            super(context);
        }

        public CustomSpinner(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void setSelection(int position) {
            // Example: with item 2 selected, setSelection(2) calls the listener directly. Picking
            // the current entry again from the drop-down therefore still navigates, and update
            // re-selecting it still resets click.
            boolean sameSelected = position == getSelectedItemPosition();
            if (sameSelected) {
                // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
                AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
                if (listener == null) {
                    return;
                }
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            } else {
                super.setSelection(position);
            }
        }

        @Override
        public void onDetachedFromWindow() {
            // Overridden to widen access from protected to public so that closeSpinner can call
            // it.
            super.onDetachedFromWindow();
        }

        public void disableClick() {
            click = false;
        }

        public void enableClick() {
            click = true;
        }
    }

}
