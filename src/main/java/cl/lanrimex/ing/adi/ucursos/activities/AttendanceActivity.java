/*
 * Runs an attendance screen that shows a course web page above a barcode camera; each scanned
 * username is handed to the page's JavaScript function attendance_check, and the public
 * attendance_ok and attendance_error methods play a matching confirmation sound. Readings arrive
 * one at a time or as a list, and back-to-back repeats of the same username are dropped so one
 * card held before the camera is checked once. The isRunning flag, set in onStart and cleared in
 * onStop, is exposed through ActivityRunningInterface, while the remaining MainActivityInterface
 * methods do nothing here.
 */
package cl.lanrimex.ing.adi.ucursos.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cl.lanrimex.ing.adi.ucursos.BuildConfig;
import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.fragments.BarcodeCameraFragment;
import cl.lanrimex.ing.adi.ucursos.fragments.WebViewFragment;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.utilities.AnalyticsTracker;
import cl.lanrimex.ing.adi.ucursos.utilities.MessageUtilities;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceActivity extends AppCompatActivity implements MainActivityInterface, ActivityRunningInterface {
	public static final int RESULT_CODE = 1424;
	private boolean isRunning = false;

	WebViewFragment webviewFragment;
	BarcodeCameraFragment cameraFragment;
	private MediaPlayer mMediaPlayer;
	/**
	 * Last username passed to the page; it stops only consecutive repeats, so scans A, A, B, A
	 * send A, B, A.
	 */
	private String lastSent = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance);
		ActionBar actionBar = this.getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(BuildConfig.APP_NAME + " - " + getString(R.string.assistance_name));

		// Page URL passed by getNewActivityIntent under the key "u"; it is loaded in the web view.
		String url = getIntent().getStringExtra("u");

		webviewFragment = new WebViewFragment();
		webviewFragment.setAttributes(url, "usuario._.mis_cursos", true);
		cameraFragment = new BarcodeCameraFragment();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.frame_webview, webviewFragment, "webview");
		transaction.add(R.id.frame_camera, cameraFragment, "camera");
		// Both fragments are added in a single transaction so the web view and the camera appear
		// together in their frames.
		transaction.commit();
		AnalyticsTracker.getInstance(getActivity().getApplicationContext()).sendScreenView(this);
		// Set before any finish, so the caller receives it however the scanner is left.
		setResult(Activity.RESULT_FIRST_USER);
	}

	public static Intent getNewActivityIntent(Context context, String url) {
		Intent intent = new Intent(context, AttendanceActivity.class);
		// SINGLE_TOP makes Android reuse an instance already at the top of the task rather than
		// stacking a second scanner.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("u", url);
		return intent;
	}

  public void onSuccessBarcodeReading(final String username) {
		// Empty or null readings are ignored and do not reset lastSent.
		if (TextUtils.isEmpty(username) || username.equals(lastSent)) {
			return;
		}
		lastSent = username;
		// Posting to the main looper keeps the web view call on the UI thread whichever thread
		// reported the scan; lastSent is updated before the post so a repeat arriving meanwhile is
		// still dropped.
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Quoted as a JS string literal so scanned text cannot break out of the call
				webviewFragment.loadUrl("javascript:attendance_check(" + JSONObject.quote(username) + ");void(0);");
			}
		});
	}

  public void onSuccessBarcodeReading(List<String> usernames) {
		// A null list is ignored; each element goes through the single-name path, so empty and
		// repeated entries are filtered the same way.
		if (usernames == null) return;
		for (String username : usernames) {
			onSuccessBarcodeReading(username);
		}
	}


	public void attendance_ok() {
		playSound(R.raw.ok);
	}

	public void attendance_error() {
		playSound(R.raw.error);
	}

	private void playSound(int resId) {
		// Releasing any current player first means only one sound plays at a time and the earlier
		// player's resources are freed.
		stopSound();
		mMediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
		// The player releases itself once playback ends, leaving mMediaPlayer null until the next
		// sound.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopSound();
			}
		});
		mMediaPlayer.start();
	}

	private void stopSound() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void onNoCameraAvailable() {
		MessageUtilities.showDialog(this, BuildConfig.APP_NAME, getString(R.string.attendance_no_camera), getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Accepting the dialog closes the scanner, since nothing on this screen works
				// without a camera.
				AttendanceActivity.this.finish();
			}
		}, null, null);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.attendance, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.attendance_flip_camera) {
			cameraFragment.flipCamera();
			return true;
		}

		// Any other menu item is reported as not handled.
		return false;
	}


	@Override
	protected void onStart() {
		// Set first: super.onStart() creates the camera fragment, which may show the no-camera dialog
		isRunning = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isRunning = false;
		// Releases any sound still playing once the screen is no longer visible.
		stopSound();
	}

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (cameraFragment != null) {
      // Every permission result goes to the camera fragment; before the fragment exists, results
      // are dropped.
      cameraFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
	public boolean isActivityRunning() {
		return isRunning;
	}

	// Empty
	@Override public void putDialog(AppCompatDialog dialog) {}
	@Override public void director(String file, String type, String auth) { }
  @Override public void director(Intent intent) { }

	@Override public void director(String url) {}
	@Override public void menu(String auth) {}
	@Override public void menu(JSONArray data, String currentUrl, String currentUcode) {}
	@Override public void cleanFAB() {}
	@Override public void setupFAB(String url) {}
	@Override public void showFAB() {}
	@Override public void hideFAB() {}
	@Override public boolean onKeyDownMenu() {return false;}

	/**
	 * Reports that no permission request is needed, whatever is asked.
	 */
	@Override public boolean hasToRequestPermission(int req, String[] permissions) { return false;}
	@Override public void dismissDialogs() {}
	/**
	 * Returns the activity itself, which onCreate uses to get the context for analytics.
	 */
	@Override public Activity getActivity() {return this;}





}
