/*
 * Formats a past date as short relative text, moving from minutes to hours to days and then to a
 * full day/month/year date.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.Context;

import cl.lanrimex.ing.adi.ucursos.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtilities
{
	public static SimpleDateFormat ISO_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	private final static int SECOND_MILLIS = 1000;
	private final static int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private final static int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private final static int DAY_MILLIS = 24 * HOUR_MILLIS;

	/**
	 * Will return a relative string with time from now
	 * E.g.: 20m = 20 minutes ago, 3d = 3 days ago
	 *
	 * @return An String representing the time from now
	 */
	public static String getPrettyTime(Context context, Date date)
	{
		long time = date.getTime();
		long now = new Date().getTime();
		// Future dates and times at or before the epoch give an empty string.
		if (time > now || time <= 0) return "";
		final long diff = now - time;
		if (diff < MINUTE_MILLIS)
		{
			return context.getResources().getString(R.string.date_now);
		}
		else if (diff < 60 * MINUTE_MILLIS)
		{
			// Each range truncates by integer division: 59m59s gives "59m", and 90 minutes fall
			// into the next range and give "1h".
			return diff / MINUTE_MILLIS + "m";
		}
		else if (diff < 24 * HOUR_MILLIS)
		{
			return diff / HOUR_MILLIS + "h";
		}
		else if (diff < 7 * DAY_MILLIS)
		{
			return diff / DAY_MILLIS + "d";
		}
		else
		{
			// From seven days on, the date shows as two-digit day, two-digit month and the full
			// year, separated by slashes, read in the calendar's default time zone.
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			return String.format(Locale.ENGLISH, "%02d/%02d/%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
		}
	}
}
