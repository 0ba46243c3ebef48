/*
 * Binds the menu list from a cursor and groups its rows under sticky headers taken from the "type"
 * column. newView picks a layout from the channel value, builds a CourseViewHolder and stores it
 * as the view tag. bindView reads that tag and fills in the icon, title and description, then a
 * pending count looked up in shared preferences and an optional doodle image. Headers show the
 * type text; the header at position 0 is hidden. getItemViewType separates position 0 from the
 * other rows.
 */
package cl.lanrimex.ing.adi.ucursos.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.layouts.Doodle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public final class MenuElementsCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter {
    public MenuElementsCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        // The holder exists only because newView set it as the tag; every view bound here must
        // come from newView.
        CourseViewHolder holder = (CourseViewHolder) view.getTag();

        String iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
        String channel = cursor.getString(cursor.getColumnIndex("channel"));

        // Icon
        if(channel.equals("ucursos.preferencias")) {
            holder.iconImageView.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_settings_grey500_48dp, null));
        } else {
            RequestBuilder<Drawable> requestBuilderIcon;
            // A null or empty icon URL falls back to the bundled chevron drawable.
            if (TextUtils.isEmpty(iconUrl)) {
                requestBuilderIcon = Glide.with(context)
                    .load(R.drawable.ic_chevron_right_grey600_48dp);
            } else {
                requestBuilderIcon = Glide.with(context)
                    .load(iconUrl);
            }

            if ("USER_HEADER_TYPE".equals(cursor.getString(cursor.getColumnIndex("type")))) {
                // User header rows get a circular crop.
                requestBuilderIcon.circleCrop();
            }

            requestBuilderIcon.into(holder.iconImageView);
        }

        // Title
        String title = cursor.getString(cursor.getColumnIndex("title"));
        holder.titleTextView.setText(Html.fromHtml(title));

        // Description
        if (cursor.isNull(cursor.getColumnIndex("st")) || "Horario".equals(title) || TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("st")))) {
            holder.descriptionTextView.setVisibility(View.GONE);
        } else {
            holder.descriptionTextView.setText(cursor.getString(cursor.getColumnIndex("st")));
            holder.descriptionTextView.setVisibility(View.VISIBLE);
        }

        // Pending count number
        String counterId = cursor.getString(cursor.getColumnIndex("channel"));
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preferences_key_modules_count), Context.MODE_PRIVATE);
        int n_pendings = 0;
        try {
            // The channel is split at dots, and its first two parts select an object in the
            // "pendings" JSON. For "a.b" the count is that object's "total". For "a.b.c" it is the
            // "n" of the nested entry keyed "a.b.c". Any failure leaves the count at 0: a channel
            // with no dot, no stored preference, or a missing key.
            String[] chainedServices = counterId.split("\\.");
            String chainedCounter = chainedServices[0] + "." + chainedServices[1];
            JSONObject jsonPendingsChained = new JSONObject(sharedPreferences.getString("pendings",""));
            jsonPendingsChained = jsonPendingsChained.getJSONObject(chainedCounter);
            if(chainedServices.length == 2){
                n_pendings = jsonPendingsChained.optInt("total", 0);
            } else {
                jsonPendingsChained = jsonPendingsChained.optJSONObject(counterId);
                if(jsonPendingsChained != null){
                    n_pendings = jsonPendingsChained.optInt("n", 0);
                }
            }
        } catch (Exception e) {}
        // Counts above 100 show ">100"; zero hides the badge.
        if(n_pendings > 0){
            holder.pendingCountNumberTextView.setText(n_pendings > 100 ? ">100" : String.valueOf(n_pendings));
            holder.pendingCountNumberTextView.setVisibility(View.VISIBLE);
        }else{
            holder.pendingCountNumberTextView.setVisibility(View.GONE);
        }

        // The doodle view exists only in layouts that contain it; in other layouts findViewById
        // returned null, so this whole step is skipped.
        if (holder.doodleImageView != null) {
            final Doodle doodle = Doodle.get(context);
            if (doodle != null && !doodle.image.equals("")) {
                // Doodle size is doubled but capped at 200 pixels per side: a width of 80 becomes
                // 160, and a width of 120 becomes 200.
                holder.doodleImageView.getLayoutParams().width = Math.min(doodle.width * 2, 200);
                holder.doodleImageView.getLayoutParams().height = Math.min(doodle.height * 2, 200);
                holder.doodleImageView.requestLayout();
                Glide.with(context)
                        .asDrawable()
                        .load(Uri.parse(doodle.image))
                        .into(holder.doodleImageView);
                holder.doodleImageView.setVisibility(View.VISIBLE);
                holder.doodleImageView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty doodle URL makes the click do nothing; otherwise the URL is
                            // opened with an ACTION_VIEW intent.
                            if (doodle.url.equals("")) {
                                return;
                            }
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                            context.startActivity(i.setData(Uri.parse(doodle.url)));
                        }
                    }
                );
            } else {
                holder.doodleImageView.setVisibility(View.GONE);
            }
        }

        // setElevation exists only from Lollipop on, hence the version check before flattening
        // user header rows.
        if ("USER_HEADER_TYPE".equals(cursor.getString(cursor.getColumnIndex("type"))) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(0);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        int resId;
        String channel = cursor.getString(cursor.getColumnIndex("channel"));
        // Only "usuario." followed by a single word matches: "usuario.perfil" gets the username
        // layout, but "usuario.a.b" does not.
        if (channel.matches("^usuario\\.\\w+$")) {
            resId = R.layout.menuelements_list_username;
        } else {
            resId = R.layout.menuelements_list_row;
        }
        View convertView = inflater.inflate(resId, parent, false);

        CourseViewHolder holder = new CourseViewHolder();
        holder.iconImageView = (ImageView) convertView.findViewById(R.id.menuelement_icon);
        holder.titleTextView = (TextView) convertView.findViewById(R.id.menuelement_title);
        holder.descriptionTextView = (TextView) convertView.findViewById(R.id.menuelement_description);
        holder.pendingCountNumberTextView = (TextView) convertView.findViewById(R.id.menuelement_pending_count);
        holder.doodleImageView = (ImageView) convertView.findViewById(R.id.menuelement_doodle);
        convertView.setTag(holder);

        return convertView;
    }

    static class CourseViewHolder {
        ImageView iconImageView;
        TextView titleTextView;
        TextView descriptionTextView;
        TextView pendingCountNumberTextView;
        ImageView doodleImageView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main_left_drawer_list_header, parent, false);
            holder = new HeaderViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.header_title);
            view.setTag(holder);
            convertView = view;
        }
        else {
            holder = (HeaderViewHolder) convertView.getTag();
        }


        Cursor cursor = (Cursor) getItem(position);
        holder.titleTextView.setText(cursor.getString(cursor.getColumnIndex("type")));
        // The first header is always hidden. Its text is still set, so the elevation check below
        // still applies to it.
        holder.titleTextView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        if (!"".equals(holder.titleTextView.getText())) {
            // Headers with text are raised slightly; empty ones are flat.
            convertView.setElevation(1);
        } else {
            convertView.setElevation(0);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // A position past the end returns 0 without moving the cursor.
        if (position >= getCount()) {
            return 0;
        }

        Cursor cursor = (Cursor) getItem(position);
        // Rows with the same type text share one header id and are grouped under one header.
        return  cursor.getString(cursor.getColumnIndex("type")).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is its own view type, so the list keeps views for it apart from the others;
        // this must agree with the two types reported below.
        return (position == 0) ? 0 : 1;
    }

    static class HeaderViewHolder {
        TextView titleTextView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
