/*
 * Shows a feed in a RecyclerView over a cursor. onCreateViewHolder inflates a row and creates a
 * FeedViewHolder bound to the activity. onBindViewHolderCursor copies the row's url, module,
 * channel, group, title and author into the holder and fills its widgets. The holder handles both
 * taps and long presses: a tap sends url, module and channel to the activity as
 * MainActivityInterface, and a long press opens the channel deactivation dialog. The activity must
 * therefore implement that interface and be a MainActivity.
 */
package cl.lanrimex.ing.adi.ucursos.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.utilities.DateUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.MessageUtilities;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimelineCursorRecyclerAdapter extends CursorRecyclerAdapter<TimelineCursorRecyclerAdapter.FeedViewHolder> {
    private Activity activity;
    public TimelineCursorRecyclerAdapter(Activity activity, Cursor c) {
        super(c);
        this.activity = activity;
    }

    @Override
    public void onBindViewHolderCursor(FeedViewHolder holder, Cursor cursor) {
        // Values are copied into the holder because the cursor moves on to other rows; the click
        // handlers read these fields later.
        holder.url = cursor.getString(cursor.getColumnIndex("url"));
        holder.channel = cursor.getString(cursor.getColumnIndex("channel"));
        holder.title = cursor.getString(cursor.getColumnIndex("title"));
        holder.group = cursor.getString(cursor.getColumnIndex("group_"));
        holder.module = cursor.getString(cursor.getColumnIndex("module_"));
        holder.authorName = cursor.getString(cursor.getColumnIndex("author_name"));

        int moduleIconUrlIndex = cursor.getColumnIndex("module_icon_url");
        // Glide refuses to start a load for a destroyed activity, so the load is skipped then, and
        // the view may keep its previous icon.
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            Glide.with(this.activity)
                    .load(cursor.getString(moduleIconUrlIndex))
                    .into(holder.moduleIconImageView);
        }

        holder.titleTextView.setText(Html.fromHtml(holder.title));

        // Unseen items (seen other than 1) get bold text and the highlighted background; seen
        // items get normal text.
        boolean seen = cursor.getInt(cursor.getColumnIndex("seen")) == 1;
        if(seen){
            holder.titleTextView.setTypeface(null, Typeface.NORMAL);
            holder.view.setBackgroundResource(R.drawable.selector_background_list_click);
        }else{
            holder.titleTextView.setTypeface(null, Typeface.BOLD);
            holder.view.setBackgroundResource(R.drawable.selector_background_list_click_new);
        }

        // If the date fails to parse, the date text is left empty.
        try {
            int columnDate = cursor.getColumnIndex("date");
            String mDateString = cursor.getString(columnDate);
            // Parses the date with the shared ISO formatter from DateUtilities, then turns it into
            // relative text with getPrettyTime.
            Date mParsedDate = holder.dateFormatter.parse(mDateString);
            holder.dateTimeTextView.setText(DateUtilities.getPrettyTime(this.activity, mParsedDate));
        } catch(ParseException e) {
            holder.dateTimeTextView.setText("");
        }

        // A missing author makes the author views INVISIBLE, keeping their space, while a missing
        // group code below uses GONE and collapses.
        if (!TextUtils.isEmpty(holder.authorName)) {
            holder.authorTextView.setText(Html.fromHtml(holder.authorName));

            int roleIconUrlIndex = cursor.getColumnIndex("author_role_icon_url");
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                Glide.with(this.activity)
                        .load(cursor.getString(roleIconUrlIndex))
                        .into(holder.authorRoleIconImageView);
            }

            holder.authorTextView.setVisibility(View.VISIBLE);
            holder.authorRoleIconImageView.setVisibility(View.VISIBLE);
        } else {
            holder.authorTextView.setVisibility(View.INVISIBLE);
            holder.authorRoleIconImageView.setVisibility(View.INVISIBLE);
        }

        holder.groupTextView.setText(holder.group);

        int groupCodeIndex = cursor.getColumnIndex("code");
        // The code text is HTML; without it the code view is removed from the layout.
        if (!TextUtils.isEmpty(cursor.getString(groupCodeIndex))) {
            String groupCodeString = cursor.getString(groupCodeIndex);
            holder.groupCodeTextView.setText(Html.fromHtml(groupCodeString));
            holder.groupCodeTextView.setVisibility(View.VISIBLE);
        } else {
            holder.groupCodeTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_feeds_list_row, parent, false);
        // The holder gets the activity because its click handlers call into it directly.
        return new FeedViewHolder(convertView, activity);
    }

    /**
     * Click state lives in public fields that are overwritten on each bind, so handlers always act
     * on the row bound last.
     */
    static class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener  {
        public Activity activity;
        public View view;
        public ImageView moduleIconImageView;
        public ImageView authorRoleIconImageView;
        public TextView titleTextView;
        public TextView dateTimeTextView;
        public TextView authorTextView;
        public TextView groupTextView;
        public TextView groupCodeTextView;
        public SimpleDateFormat dateFormatter;
        public String url, title, module, channel, group, authorName;

        public FeedViewHolder(View convertView, Activity activity) {
            super(convertView);
            this.view = convertView;
            this.activity = activity;
            moduleIconImageView = (ImageView) convertView.findViewById(R.id.feed_module_icon);
            authorRoleIconImageView = (ImageView) convertView.findViewById(R.id.feed_author_role_icon);
            titleTextView = (TextView) convertView.findViewById(R.id.feed_title);
            dateTimeTextView = (TextView) convertView.findViewById(R.id.feed_date_time);
            authorTextView = (TextView) convertView.findViewById(R.id.feed_author);
            groupTextView = (TextView) convertView.findViewById(R.id.feed_group);
            groupCodeTextView = (TextView) convertView.findViewById(R.id.feed_group_code);
            // Every holder shares the one formatter instance from DateUtilities rather than
            // building its own.
            dateFormatter = DateUtilities.ISO_DATE_FORMATTER;

            // The whole row view is the click target for both gestures.
            convertView.setOnClickListener(this);
            convertView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The activity is cast to MainActivityInterface here, so a holder created with any
            // other activity fails on tap.
            if (v != null && v.getContext() != null) {
                ((MainActivityInterface)activity).director(url, module, channel);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (v != null && v.getContext() != null) {
                // The dialog gets the MainActivity along with the channel, group and module of the
                // row bound last.
                MessageUtilities.showChannelDeactivateDialog((MainActivity)activity, channel, group, module);
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
            return false;
        }
    }
}
