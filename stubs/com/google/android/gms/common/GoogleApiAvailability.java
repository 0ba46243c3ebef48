/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services), which is not served
 * here. Everything the app uses from Play services is provided by the stand-ins beside it, so the services are
 * always reported available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Availability check of Google Play services.
 */
public class GoogleApiAvailability {

	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/**
	 * @return always {@link ConnectionResult#SUCCESS}: the stand-ins need nothing installed
	 */
	public int isGooglePlayServicesAvailable(Context context) {
		// The context is ignored here; the Play services check inspects the device and can return
		// other codes.
		return ConnectionResult.SUCCESS;
	}

	/**
	 * @return false: there is nothing the user could install or enable here
	 */
	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	/**
	 * A plain dialog telling the error code.
	 */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Servicios de Google Play no disponibles (" + errorCode + ")")
				.create();
	}
}
