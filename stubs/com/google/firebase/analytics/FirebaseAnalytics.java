/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics), which is not served here.
 * Accepts the events and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Event logger that sends nothing.
 */
public final class FirebaseAnalytics {

	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	/**
	 * A null context is accepted here, while Firebase rejects it.
	 */
	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) instance = new FirebaseAnalytics();
		return instance;
	}

	/**
	 * Accepts an event; nothing is sent.
	 */
	public void logEvent(String name, Bundle params) {
	}
}
