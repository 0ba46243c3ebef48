/*
 * Lists the locally stored events for one day of the week, whose index comes in the fragment
 * arguments. onCreate reads that index, attaches an EventsCursorAdapter with no cursor and starts
 * loader 0. onCreateLoader then queries the events provider with a day_of_week parameter, and
 * onLoadFinished hands the cursor to the adapter. onCreateView shows the day name and hides the
 * previous or next arrow at the ends of the range.
 */
package cl.lanrimex.ing.adi.ucursos.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.adapters.EventsCursorAdapter;
import cl.lanrimex.ing.adi.ucursos.providers.EventsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;

/**
 * Muestra todos los eventos específicos de un día guardados en la base de datos local.
 */
public class DayEventsPageFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Key the caller must set in the arguments; onCreate reads it with getInt, so a missing key
	 * yields 0.
	 */
	public static final String BUNDLE_KEY_DAYOFWEEK = "day_of_week";
	private EventsCursorAdapter adapter;
	/**
	 * Both the provider query and the day-name lookup use this value plus one. For example, 0
	 * queries day_of_week=1 and shows daysOfWeek[1].
	 */
	private int dayOfWeek;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps dayOfWeek and the adapter across configuration changes.
		setRetainInstance(true);
		dayOfWeek = getArguments().getInt(BUNDLE_KEY_DAYOFWEEK);
		// The adapter starts without a cursor; onLoadFinished supplies one.
		adapter = new EventsCursorAdapter(getActivity(), null, true);
		setListAdapter(adapter);
		// Loader id 0 is reused if it already exists; otherwise onCreateLoader is called.
		getLoaderManager().initLoader(0, null, this);
		AnalyticsTracker.getInstance(getActivity().getApplicationContext()).sendScreenView(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_events_day_page, container, false);

		ImageView previousIcon = (ImageView)view.findViewById(R.id.events_day_icon_previous);
		ImageView nextIcon = (ImageView) view.findViewById(R.id.events_day_icon_next);

		previousIcon.setVisibility(View.VISIBLE);
		nextIcon.setVisibility(View.VISIBLE);

		// Index 0 hides the previous arrow, 5 or more hides the next arrow, and 1 to 4 keep both
		// visible.
		if(dayOfWeek < 1) {
			previousIcon.setVisibility(View.INVISIBLE);
		} else if(dayOfWeek > 4) {
			nextIcon.setVisibility(View.INVISIBLE);
		}

		String[] daysOfWeek = getResources().getStringArray(R.array.days_of_week);
		TextView dayText = (TextView) view.findViewById(R.id.events_day_of_week);
		dayText.setText(daysOfWeek[dayOfWeek + 1]);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		super.onCreate(savedInstanceState);
		
		getListView().setClickable(false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri.Builder uriBuilder = EventsContentProvider.CONTENT_URI.buildUpon();
		// Example: dayOfWeek 3 appends day_of_week=4 to the events content URI.
		uriBuilder.appendQueryParameter(
				"day_of_week",
				String.valueOf(dayOfWeek + 1)
		);
		Uri uri = uriBuilder.build();
		// Projection, selection and sort order are all null, so only the query parameter filters
		// the rows.
		return new CursorLoader(getActivity(), uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// CursorAdapter.changeCursor closes the previous cursor, if any.
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loder) {
		adapter.changeCursor(null);
	}

	/**
	 * True when the list has no children or its first child's top is exactly at 0.
	 */
	public boolean onTop() {
		return getListView().getChildCount() == 0 ||
				getListView().getChildAt(0).getTop() == 0 ? true : false;
	}
}
