/*
 * Shows channel settings rows from JSON objects, each with a checkbox for its state, an optional
 * icon and a service name, grouped under sticky headers. Grouping comes from the "t" field:
 * getHeaderId hashes it, and getHeaderView shows it as the header title. The header row reuses the
 * header holder class of MenuElementsCursorAdapter and is cached in the view tag.
 */
package cl.lanrimex.ing.adi.ucursos.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cl.lanrimex.ing.adi.ucursos.R;

import com.bumptech.glide.Glide;

import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChannelsSettingsAdapter extends ArrayAdapter<JSONObject> implements StickyListHeadersAdapter {

    public ChannelsSettingsAdapter(Context context, List<JSONObject> channels) {
        // The layout passed here is not what rows display, because getView always goes through
        // getCustomView, which inflates its own row layout.
        super(context, R.layout.fragment_webview_menu_spinner_row, channels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Recycled views are reused, so every widget is set again on each call to avoid showing
     * another channel's state.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        JSONObject jsonObject = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_channels_settings_row, parent, false);
        }
        CheckBox mCheckBox = (CheckBox) convertView.findViewById(R.id.channel_checkbox);
        // Only "estado" equal to 1 checks the box; a missing value defaults to 0, which leaves it
        // unchecked.
        mCheckBox.setChecked(jsonObject.optInt("estado", 0) == 1);
        ImageView chennalIcon = (ImageView) convertView.findViewById(R.id.channel_icon);
        // An icon load starts only when "i" is non-empty; otherwise a recycled row's image is
        // cleared.
        if (!TextUtils.isEmpty(jsonObject.optString("i"))){
            Glide.with(parent.getContext())
                    .load(jsonObject.optString("i"))
                    .into(chennalIcon);
        } else {
            Glide.with(parent.getContext()).clear(chennalIcon);
        }
        TextView channelTitle = (TextView)convertView.findViewById(R.id.channel_title);
        channelTitle.setText(jsonObject.optString("servicio", ""));
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        MenuElementsCursorAdapter.HeaderViewHolder headerViewHolder;
        if (convertView == null) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main_left_drawer_list_header, parent, false);
            headerViewHolder = new MenuElementsCursorAdapter.HeaderViewHolder();
            headerViewHolder.titleTextView = (TextView) view.findViewById(R.id.header_title);
            view.setTag(headerViewHolder);
            convertView = view;
        }
        else {
            // The holder was stored with setTag when the header view was first inflated, so a
            // recycled header always carries one.
            headerViewHolder = (MenuElementsCursorAdapter.HeaderViewHolder) convertView.getTag();
        }

        JSONObject jsonObject = getItem(position);
        // Entries without "t" get an empty header title.
        headerViewHolder.titleTextView.setText(jsonObject.optString("t", ""));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        JSONObject jsonObject = getItem(position);
        // The library groups items with equal ids under one header, so all items with the same "t"
        // text share a header; items without "t" fall into the group for the empty title.
        return jsonObject.optString("t", "").hashCode();
    }

}
