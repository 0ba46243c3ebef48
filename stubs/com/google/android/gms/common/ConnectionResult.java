/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), which is not served here.
 * Only the result code the app compares with.
 */
package com.google.android.gms.common;

/**
 * Result codes of the Google Play services availability check.
 */
public final class ConnectionResult {

	/** The services are available. */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
