/*
 * Shows the user's events from the local "events" table in a WeekView, with one day per screen in
 * portrait and seven in landscape. WeekView pulls each month's events through onMonthChange, which
 * reads that month's rows and turns them into CustomWeekViewEvents carrying a channel colour and a
 * route that onEventClick hands to the activity's director. A sync is forced on view creation and
 * on pull-to-refresh. The receiver registered in onResume stops the refresh indicator and reloads
 * the view when the sync-finished broadcast arrives. The showOptions map links onMonthChange and
 * the options menu, so event types can be hidden per type.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.database.DBHelper;
import cl.lanrimex.ing.adi.ucursos.interfaces.FragmentTitleInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.layouts.CustomSwipeToRefreshLayout;
import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.NetworkUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Calendar fragment
 * Handles UI processes of calendar
 *
 */
public class CalendarFragment extends Fragment implements FragmentTitleInterface, com.alamkanak.weekview.MonthLoader.MonthChangeListener,
		WeekView.EventClickListener,
		CustomSwipeToRefreshLayout.OnRefreshListener {
	/**
	 * Hour height in dp for the one-day portrait view; landscape uses half of it, 30 dp.
	 */
	private static int HOUR_HEIGHT = 60;
	private Context context;
	private WeekView weekview;
	private SyncBroadcastReceiver syncReceiver;
	private CustomSwipeToRefreshLayout swipe;
	/**
	 * Maps each event type to whether it is shown. Entries are added with true by onMonthChange
	 * the first time a type appears, and flipped by the options menu, so the menu lists only types
	 * already loaded.
	 */
	private Map<String, Boolean> showOptions = new HashMap<>();
	/**
	 * First visible day saved when switching to landscape, so that portrait can return to it after
	 * landscape jumped to Monday.
	 */
	private Calendar visibleDay;

	/**
	 * When the fragment is created, enables the menu
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The context is captured here because dpToPx, onMonthChange and the sync calls use it,
		// and init in onCreateView already needs it.
		context = getContext();
	}

	/**
	 * When the fragment is created, sets the content view and handles the references to the
	 * components
	 *
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_calendar, container, false);
		weekview = (WeekView) v.findViewById(R.id.weekView);

		weekview.setOnEventClickListener(this);
		weekview.setMonthChangeListener(this);
		weekview.setDateTimeInterpreter(new DateTimeInterpreter() {
			@Override
			public String interpretDate(Calendar date) {
				SimpleDateFormat format = new SimpleDateFormat("E d/M", new Locale("es", "ES"));
				return format.format(date.getTime());
			}

			@Override
			public String interpretTime(int hour) {
				return hour + "";
			}
		});
		swipe = (CustomSwipeToRefreshLayout) v.findViewById(R.id.calendar_swipe_container);
		swipe.setOnRefreshListener(this);
		AnalyticsTracker.getInstance(this.getActivity().getApplicationContext()).sendScreenView(this);

		// Only created here; it is registered in onResume and unregistered in onPause, so sync
		// results are handled only while the fragment is resumed.
		syncReceiver = new SyncBroadcastReceiver();
		//Forces the first sync
		SyncAdapterUtilities.forceStart(context, "cl.lanrimex.ing.adi.ucursos.providers.authenticatedevents");
		// Applies the orientation-specific layout once at creation; onConfigurationChanged
		// reapplies it on each rotation.
		init(getResources().getConfiguration());
		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		init(newConfig);
	}

	/**
	 * Lifecycle call
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!this.isAdded())
			return;
		ApplicationUtilities.secureActivity(getActivity());
		SyncAdapterUtilities.resolveUpdates(getActivity());

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,
				new IntentFilter("SYNCADAPTER_EVENTS_SYNC_FINISHED"));

		SyncAdapterUtilities.isSyncActive(getActivity(), "cl.lanrimex.ing.adi.ucursos.providers.events");
		((MainActivityInterface) getActivity()).menu(".horario");
	}

	/**
	 * Called when pausing
	 */
	@Override
	public void onPause() {
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
		} catch (IllegalArgumentException e) {

		}
		super.onPause();
	}

	/**
	 * Initializes calendar configurations
	 *
	 * @param newConfig - new configuration
	 */
	private void init(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			weekview.setNumberOfVisibleDays(7);
			weekview.setHourHeight(dpToPx(HOUR_HEIGHT / 2));
			// Read after switching to seven days but before the jump to Monday below, so it holds
			// the day the user was looking at.
			visibleDay = weekview.getFirstVisibleDay();
		} else {
			weekview.setNumberOfVisibleDays(1);
			weekview.setHourHeight(dpToPx(HOUR_HEIGHT));
			if (visibleDay != null) {
				weekview.goToDate(visibleDay);
			}
		}

		Calendar now = Calendar.getInstance();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//Scrolls to the monday of the current week
			int calendar_day = now.get(Calendar.DAY_OF_WEEK);
			Calendar date = (Calendar) now.clone();
			// Steps back to Monday. For Sunday that is 6 days back, otherwise Monday (2) minus the weekday;
			// Wednesday is 4, so the shift is -2.
			date.add(Calendar.DAY_OF_WEEK, (calendar_day == Calendar.SUNDAY) ? -6 : (Calendar.MONDAY - calendar_day));
			weekview.goToDate(date);
		}
		// Scrolls to two hours before now, clamped at midnight: at 10:00 the view starts at 8, at
		// 01:00 max(0, -1) gives 0.
		weekview.goToHour(Math.max(0, now.get(Calendar.HOUR_OF_DAY) - 2));
	}

	/**
	 * Converts dp value to pixel
	 *
	 * @param dp - value in DP
	 * @return value in PX
	 */
	private int dpToPx(int dp) {
		// Scales by the horizontal physical dpi over 160 rather than the logical density, e.g.
		// xdpi 320 turns 60 dp into 120 px.
		return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));

	}


	/**
	 * Changes the month in the calendar view
	 *
	 * @param newYear
	 * @param newMonth
	 * @return
	 */
	@Override
	public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
		// Populate the week view with some events.
		List<WeekViewEvent> events = new ArrayList<>();
		DBHelper dbHelper = DBHelper.getInstance(context);

		// The doubled %% survives String.format as a single %, so SQLite receives
		// STRFTIME('%Y-%m', e.date). The month is zero-padded so it matches that format: year 2020
		// with month 3 becomes '2020-03'.
		String query = String.format(Locale.getDefault(), "SELECT * FROM %s AS e WHERE STRFTIME('%%Y-%%m', e.%s) = '%s'",
				"events", "date",
				"" + newYear + "-" + (newMonth < 10 ? "0" : "") + newMonth);

		Cursor dbEvents = dbHelper.getReadableDatabase().rawQuery(query, null);
		// The id advances for every row, including hidden and unparseable ones, so an event's id
		// reflects its row position in this month's result.
		int id = 0;

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		// The cursor is closed even when reading a row throws.
		try {
			while (dbEvents.moveToNext()) {
				try {

					Calendar startTime;
					Calendar endTime;

					String date = dbEvents.getString(dbEvents.getColumnIndex("date"));
					String inicioStr = dbEvents.getString(dbEvents.getColumnIndex("start_time_str"));
					String finStr = dbEvents.getString(dbEvents.getColumnIndex("end_time_str"));
					startTime = Calendar.getInstance();
					// Date and times are joined and parsed with the yyyy-MM-dd HH:mm pattern; a
					// row that fails to parse is dropped by the ParseException catch below.
					startTime.setTime(sdf.parse(date + " " + inicioStr));
					endTime = Calendar.getInstance();
					endTime.setTime(sdf.parse(date + " " + finStr));

					String title = dbEvents.getString(dbEvents.getColumnIndex("title"));
					String chName = dbEvents.getString(dbEvents.getColumnIndex("channel"));
					String type = dbEvents.getString(dbEvents.getColumnIndex("type"));
					String subChName = dbEvents.getString(dbEvents.getColumnIndex("code"));
					String salas = dbEvents.getString(dbEvents.getColumnIndex("rooms"));
					// A type seen for the first time is registered as visible. A hidden type skips
					// the row, and id is incremented here because continue bypasses the increment
					// at the end of the loop.
					if (!showOptions.containsKey(type)) {
						showOptions.put(type, true);
					} else if (!showOptions.get(type)) {
						id++;
						continue;
					}

					salas = salas == null ? "" : salas;
					String subTitle = salas + "\n" + type + " - " + subChName;
					subTitle += "\n" + inicioStr + " a " + finStr;
					CustomWeekViewEvent event = new CustomWeekViewEvent(id, title, subTitle, startTime, endTime);
					// The OR forces the alpha byte to 0xFF, so the channel colour is always drawn
					// fully opaque.
					event.setColor(0xFF000000 | Event.getChannelColor(context, chName));
					// Dots in the channel name become slashes to form the route that onEventClick
					// passes to director.
					event.setExtra(chName.replaceAll("\\.", "/"));
					events.add(event);
				} catch (ParseException e) {

				}
				id++;
			}
		} finally {
			dbEvents.close();
		}
		return events;
	}

	/**
	 * Calls the director giving the route of the selected event
	 *
	 * @param event - clicked event
	 * @param eventRect - area of the clicked event
	 */
	@Override
	public void onEventClick(WeekViewEvent event, RectF eventRect) {
		//Director
		CustomWeekViewEvent customEvent = (CustomWeekViewEvent) event;
		if (customEvent.getExtra() == null)
			return;
		((MainActivityInterface) getActivity()).director(customEvent.getExtra());
	}

	/**
	 * Detects if the calendar has scrolled to top
	 *
	 * @return true if top of calendar
	 */
	@Override
	public boolean onTop() {
		// Reports true only while the first visible hour is at or before zero, i.e. the calendar
		// is scrolled to its top.
		float top = (float) weekview.getFirstVisibleHour();
		return top <= 0;
	}

	@Override
	public void onRefresh() {
		// Without a connection no sync is requested, so the indicator is stopped here instead of
		// waiting for the sync-finished broadcast.
		if (!NetworkUtilities.isConnected(getActivity())) {
			swipe.setRefreshing(false);
			return;
		}
		SyncAdapterUtilities.forceStart(context, "cl.lanrimex.ing.adi.ucursos.providers.authenticatedevents");
	}

	/**
	 * Clears the options menu
	 *
	 * @param menu
	 * @param inflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();

		// The menu is rebuilt from scratch on each prepare. Keys are sorted so the types keep an
		// alphabetical order whatever order they were loaded in.
		String[] mKeys = showOptions.keySet().toArray(new String[showOptions.size()]);
		Arrays.sort(mKeys);
		for (final String key : mKeys) {
			MenuItem item = menu.add(key);
			item.setCheckable(true);
			item.setChecked(showOptions.get(key));
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					// Flipping the flag and notifying WeekView makes it call onMonthChange again,
					// which then skips or includes rows of this type.
					showOptions.put(key, !showOptions.get(key));
					weekview.notifyDatasetChanged();
					return true;
				}
			});
		}
	}

	@Override
	public boolean customBackPressed() {
		return false;
	}

	@Override
	public String getCurrentTag() {
		return "horario";
	}

	/**
	 * Broadcast receiver for handling the sync result: stops the refresh indicator and
	 * reloads the calendar
	 */
	private class SyncBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Action to do when receiving a broadcast
		 *
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A finished sync may have changed the table, so WeekView is told to reload its months
			// from the database.
			swipe.setRefreshing(false);
			weekview.notifyDatasetChanged();
		}
	}

	@Override
	public boolean onKeyDownMenu() {
		return false;
	}

	/**
	 * Extends WeekViewEvent with a route string, which onMonthChange sets and onEventClick reads
	 * back after casting.
	 */
	public class CustomWeekViewEvent extends WeekViewEvent {
		private String mExtra;

		public CustomWeekViewEvent(long id, String name, String location, Calendar startTime, Calendar endTime) {
			super(id, name, location, startTime, endTime);
		}

		public String getExtra() {
			return mExtra;
		}

		public void setExtra(String mExtra) {
			this.mExtra = mExtra;
		}
	}
}
