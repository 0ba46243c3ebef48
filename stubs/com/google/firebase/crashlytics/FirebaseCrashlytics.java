/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics), which is not served
 * here. Accepts the calls and sends nothing; logs and exceptions only go to the device log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Crash reporter that sends nothing.
 */
public class FirebaseCrashlytics {

	private static final String TAG = "FirebaseCrashlytics";
	private static FirebaseCrashlytics instance;

	private FirebaseCrashlytics() {
	}

	public static synchronized FirebaseCrashlytics getInstance() {
		if (instance == null) instance = new FirebaseCrashlytics();
		return instance;
	}

	/**
	 * This drops the id, while Crashlytics attaches it to its crash reports.
	 */
	public void setUserId(String userId) {
	}

	public void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public void recordException(Throwable throwable) {
		Log.w(TAG, "recordException", throwable);
	}
}
