/*
 * Builds rows for a list from a list of maps, each holding an icon URL, an HTML title and a
 * pending count as a string, and adds one extra trailing row with its own layout. The count
 * reported to the list is one more than the data size, and getView recognizes the extra position
 * by comparing it with the data size before any map is read.
 */
package cl.lanrimex.ing.adi.ucursos.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.lanrimex.ing.adi.ucursos.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelLongClickAdapter extends BaseAdapter {
    /**
     * Keys into each row map: ICON holds a URL for Glide, TITLE holds HTML text and COUNT holds a
     * number stored as a String.
     */
    public static String ICON = "icon", TITLE = "title", COUNT = "count", CHANNEL = "channel";
    private Context context;
    private ArrayList<HashMap<String, Object>> data;

    public ChannelLongClickAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // An empty list yields no rows at all, not even the trailing one; with 3 entries this
        // returns 4, and position 3 is the extra row.
        return data.size() == 0 ? 0 : data.size()+1;
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Position equal to the data size is the extra trailing row; this check runs before
        // getItem, so no map is looked up for it.
        if(position == data.size()){
            return LayoutInflater.from(context).inflate(R.layout.fragment_webview_menu_spinner_row_erase, parent, false);
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_webview_menu_spinner_row, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.webview_menu_icon);
            holder.text = (TextView) convertView.findViewById(R.id.webview_menu_title);
            holder.pending = (TextView) convertView.findViewById(R.id.webview_menu_pending_count);
            HashMap rowItem = getItem(position);
            String imageURL = (String) rowItem.get(ICON);
            holder.text.setText(Html.fromHtml((String) rowItem.get(TITLE)));
            // The count string is parsed only to compare it with 100: "150" shows ">100", while
            // "7" shows "7" as stored.
            holder.pending.setText((Integer.parseInt((String) rowItem.get(COUNT)) > 100 ? ">100" : (String) rowItem.get(COUNT)));

            // Glide loads the icon asynchronously, so the image may appear after the row is
            // returned.
            Glide.with(context)
                    .load(imageURL)
                    .into(holder.image);
            return convertView;
        }
    }

    static class ViewHolder {
        ImageView image;
        TextView text;
        TextView pending;
    }
}
