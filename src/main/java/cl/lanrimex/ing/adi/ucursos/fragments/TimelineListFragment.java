/*
 * Shows the feed timeline from FeedsContentProvider in a RecyclerView with pull-to-refresh.
 * onCreate creates the adapter and starts loader 0. onCreateView builds the view tree once and
 * reuses it, rebuilding it together with the adapter when the activity changes. onLoadFinished
 * swaps in the cursor and toggles between the list and an empty view. Refreshing force-starts a
 * sync of the feeds authority, and a local broadcast receiver, registered only between onResume
 * and onPause, stops the spinner when that sync finishes. A scroll listener shows a scroll-to-top
 * button, and a once-per-day user info request can release floating balloons.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.ChannelsSettingsActivity;
import cl.lanrimex.ing.adi.ucursos.adapters.TimelineCursorRecyclerAdapter;
import cl.lanrimex.ing.adi.ucursos.customviews.BalloonView;
import cl.lanrimex.ing.adi.ucursos.decorations.DividerItemDecoration;
import cl.lanrimex.ing.adi.ucursos.interfaces.FragmentTitleInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

/**
 * Muestra todos los feeds guardados en la base de datos
 * <p/>
 * setRetainInstance(true) permite reutilizar la vista sin necesidad
 * de renderizar todo de nuevo (smooth fragmenting)
 */
public class TimelineListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        FragmentTitleInterface, CustomSwipeToRefreshLayout.OnRefreshListener {

    /**
     * Created with the view tree, registered in onResume and unregistered in onPause.
     */
    private TimelineUpdateBroadcastReceiver timelineRefreshReceiver;
    private CustomSwipeToRefreshLayout swipe;
    /**
     * Created in onCreate without a cursor and recreated in onCreateView when the activity
     * changes.
     */
    private TimelineCursorRecyclerAdapter feedsAdapter;
    private RelativeLayout emptyView;
    private FloatingActionButton scrollUpButton;
    private RecyclerView recyclerView;
    private Animation animateInTop;
    private Animation animateOutTop;
    private RelativeLayout mainView;
    /**
     * Cached view tree returned by every onCreateView call while the activity stays the same.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, fields outlive the activity, which is why onCreateView
        // compares rootView's context with the current activity.
        setRetainInstance(true);
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
        feedsAdapter = new TimelineCursorRecyclerAdapter(getActivity(), null);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After a configuration change the kept view tree and adapter belong to the destroyed
        // activity, so both are built again for the new one.
        if (rootView != null && rootView.getContext() != getActivity()) {
            rootView = null;
            feedsAdapter = new TimelineCursorRecyclerAdapter(getActivity(), null);
        }
        // The view tree is built on the first call and after a configuration change; other calls
        // reuse it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_feeds_list, container, false);
            emptyView = (RelativeLayout) rootView.findViewById(R.id.timeline_empty);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_timeline_recyclerview);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Item changes are declared not to change the RecyclerView's own size, so it skips
            // relayout of itself.
            recyclerView.setHasFixedSize(true);
            // This listener drives the scroll-up button using the two animations loaded below.
            recyclerView.addOnScrollListener(new CustomOnScrollListener());

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(feedsAdapter);

            animateInTop = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_top);
            animateOutTop = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_out_top);

            scrollUpButton = (FloatingActionButton) rootView.findViewById(R.id.button_scroll_up);
            scrollUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps to the first item and re-enables pull-to-refresh.
                    recyclerView.scrollToPosition(0);
                    if (swipe != null) {
                        swipe.setEnabled(true);
                    }
                }
            });

            timelineRefreshReceiver = new TimelineUpdateBroadcastReceiver();
            swipe = (CustomSwipeToRefreshLayout) rootView.findViewById(R.id.timeline_swipe_container);
            swipe.setOnRefreshListener(this);
            mainView = (RelativeLayout) rootView.findViewById(R.id.main_view);

            // The birthday check runs only when the view tree is built, not when a cached one is
            // reused.
            checkbirthday();

        } else {
            // A view can have only one parent, so the reused tree is detached from the old
            // container before being returned.
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items inflated by others, so only the timeline menu remains.
        menu.clear();
        inflater.inflate(R.menu.actionbar_timeline, menu);
        menu.findItem(R.id.menu_timeline_channels_settings).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_timeline_channels_settings) {
            startActivity(ChannelsSettingsActivity.getNewActivityIntent(getActivity()));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isAdded()) {
            return;
        }

        // Listens for the sync-finished action; onPause removes this registration.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(timelineRefreshReceiver, new IntentFilter("SYNCADAPTER_FEEDS_SYNC_FINISHED"));


        // The spinner shows if a feeds sync is already active; otherwise forceStart is tried and
        // its result decides. Short-circuiting means forceStart runs only when no sync is active.
        swipe.setRefreshing(
                SyncAdapterUtilities.isSyncActive(getContext(), "cl.lanrimex.ing.adi.ucursos.providers.feeds") ||
                        SyncAdapterUtilities.forceStart(getContext(), "cl.lanrimex.ing.adi.ucursos.providers.feeds")
        );

        ((MainActivityInterface) getActivity()).menu(".mis_canales");

        AnalyticsTracker.getInstance(getActivity().getApplicationContext()).sendScreenView(this);
    }

    @Override
    public void onPause() {
        if (isAdded()) {
            try {
                // Any IllegalArgumentException from unregistering is ignored, so super.onPause is
                // still reached.
                LocalBroadcastManager.getInstance(getActivity())
                        .unregisterReceiver(timelineRefreshReceiver);
            } catch (IllegalArgumentException ex) {
                // do nothing
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops any running animation on the swipe layout before its view is torn down.
        swipe.clearAnimation();
        super.onDestroyView();
    }

    @Override
    public boolean customBackPressed() {
        return false;
    }

    /**
     * No parameters are appended, so the loader reads every row the provider returns.
     */
    private Uri getCursorUri() {
        Uri.Builder uriBuilder = FeedsContentProvider.CONTENT_URI.buildUpon();
        // If necessary append params
        return uriBuilder.build();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = getCursorUri();
        return new CursorLoader(getActivity(), uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Example: a cursor with 0 rows shows the empty view and hides the list; any other count
        // does the reverse.
        if (cursor.getCount() != 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        feedsAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset.
        feedsAdapter.changeCursor(null);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean onTop() {
        // True when no rows are laid out or the first visible child's top is at or below 0.
        return recyclerView.getChildCount() == 0 ||
                recyclerView.getChildAt(0).getTop() >= 0;
    }

    @Override
    public void onRefresh() {
        // Offline, the spinner is stopped at once and no sync is attempted.
        if (!NetworkUtilities.isConnected(getActivity())) {
            swipe.setRefreshing(false);
            return;
        }

        // The spinner stays on only if forceStart reports the sync started; the broadcast receiver
        // turns it off later.
        swipe.setRefreshing(SyncAdapterUtilities.forceStart(getContext(), "cl.lanrimex.ing.adi.ucursos.providers.feeds"));
    }

    @Override
    public boolean onKeyDownMenu() {
        return false;
    }

    @Override
    public String getCurrentTag() {
        // Fixed tag returned for the FragmentTitleInterface.
        return "timeline";
    }

    /**
     * Saves the last scroll deltas in onScrolled and decides the button's visibility when the
     * scroll state changes.
     */
    private class CustomOnScrollListener extends RecyclerView.OnScrollListener {
        private int dy = 0;
        private int dx = 0;

        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            // Nothing is decided while the finger drags; only settling or idle states update the
            // button.
            if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                return;
            }

            // The button appears when the list can still scroll up and the last delta was upward.
            // For example, dy -12 midway shows it, while reaching the top or scrolling down hides
            // it. The visibility checks keep the animations from restarting.
            if (rv.canScrollVertically(-1) && dy < 0) {
                if (scrollUpButton.getVisibility() == View.GONE) {
                    scrollUpButton.startAnimation(animateInTop);
                    scrollUpButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (scrollUpButton.getVisibility() == View.VISIBLE) {
                    scrollUpButton.startAnimation(animateOutTop);
                    scrollUpButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Stored for onScrollStateChanged; a negative dy means the content moved toward the
            // top.
            this.dx = dx;
            this.dy = dy;
        }
    }

    /**
     * Receives broadcasts with the finished state of the update.
     */
    private class TimelineUpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast stops the spinner; the intent's contents are not read.
            swipe.setRefreshing(false);
        }
    }

    /**
     * Runs at most one successful greeting per day. It builds today's key, skips if it matches
     * LAST_CHECK in the "Birthday" preferences, and otherwise requests user info. Only a
     * dias_cumple value of 0 while the fragment is added shows ten balloons and stores the key.
     * Any other response leaves the key unsaved, so the request repeats on later view builds that
     * day.
     */
    private void checkbirthday() {
        final SharedPreferences sp = getContext()
                .getSharedPreferences("Birthday", Context.MODE_PRIVATE);

        Calendar c = Calendar.getInstance();
        // Day of month, zero-based Calendar month and year are joined with no separators.
        final String today = String.format("%s%s%s",
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)
        );

        if (today.equals(sp.getString("LAST_CHECK", ""))) {
            return;
        }

        UcursosApi.getInstance(getContext())
                .makeGetRequest("/usuario/_/datos_usuario/info")
                .asyncExecute(new UcursosApiJsonCallback(getContext()) {
                    @Override
                    public void onUcursosApiSuccess(Object responseObject) {
                        JSONObject object = (JSONObject) responseObject;
                        // A missing field yields -1, which never triggers the greeting.
                        int dias_faltantes = object.optInt("dias_cumple", -1);
                        if (dias_faltantes == 0 && isAdded()) {
                            birthdaygreet(10);
                            sp.edit().putString("LAST_CHECK", today).apply();

                        }
                    }
                });

    }

    /**
     * Launches the given number of balloon views that rise from the bottom edge across the main
     * view with random size, speed and pastel color.
     */
    private void birthdaygreet(int times) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills size with the display width and height in pixels.
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        Random r = new Random();

        for (int i = 0; i < times; i++) {
            FrameLayout view = (FrameLayout) inflater.inflate(R.layout.sample_balloon_view, null, false);
            BalloonView balloonView = (BalloonView) view.findViewById(R.id.balloon);
            // dimen is 1 or 2, and duration falls in 1000 to 4999 ms.
            int dimen = r.nextInt(2) + 1;
            long duration = r.nextInt(4000) + 1000;
            int red, green, blue;
            // Each channel falls in 150..255.
            red = 150 + r.nextInt(106);
            green = 150 + r.nextInt(106);
            blue = 150 + r.nextInt(106);

            // Alpha 204 of 255 makes each balloon partly transparent.
            int color = Color.argb(204, red, green, blue);
            balloonView.setColor(color);
            balloonView.setDimension(dimen);
            // Integer division runs first: width 1080 and times 10 give 108 * i, placing balloons
            // at 0, 108 and so on up to 972.
            view.setX(width / times * i);
            // Each balloon starts at the bottom edge and is animated up by one screen height.
            view.setY(height);
            mainView.addView(view);

            // ViewPropertyAnimator starts on its own without a start call.
            view.animate()
                    .translationY(-height)
                    .setDuration(duration);
        }
    }
}
