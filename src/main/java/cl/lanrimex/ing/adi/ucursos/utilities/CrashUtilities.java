/*
 * Static helpers over FirebaseCrashlytics: setup tags later reports with a user id, and report
 * records a non-fatal exception, optionally after logging a byte payload decoded as UTF-8.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashUtilities
{

	public static void setup(String userName)
	{
		FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
		firebaseCrashlytics.setUserId(userName);
	}

	public static void report(Exception exception, byte[] bytes)
	{
		String log;
		try
		{
			// If decoding fails, including on null bytes, the decoding error's message is logged
			// in place of the payload.
			log = new String(bytes, "UTF-8");
		}
		catch (Exception e)
		{
			log = e.getMessage();
		}

		FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
		firebaseCrashlytics.log(log);
		firebaseCrashlytics.recordException(exception);
	}

	public static void report(Exception exception)
	{
		FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
		firebaseCrashlytics.recordException(exception);
	}
}
