package cl.lanrimex.ing.adi.ucursos.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.AttendanceActivity;
import cl.lanrimex.ing.adi.ucursos.attendance.BarcodeGraphic;
import cl.lanrimex.ing.adi.ucursos.attendance.BarcodeTrackerFactory;
import cl.lanrimex.ing.adi.ucursos.attendance.CameraSource;
import cl.lanrimex.ing.adi.ucursos.attendance.CameraSourcePreview;
import cl.lanrimex.ing.adi.ucursos.attendance.GraphicOverlay;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;
import cl.lanrimex.ing.adi.ucursos.interfaces.FragmentTitleInterface;
import cl.lanrimex.ing.adi.ucursos.utilities.MessageUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.RutUtilities;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Barcode reading fragment class
 *
 */
public class BarcodeCameraFragment extends WebViewFragment implements FragmentTitleInterface {

	public interface BarcodeDetectionInterface
	{
		void onBarcode(Barcode barcode);
	}

	private static final String TAG = "ContentValues";

	private CameraSource mCameraSource;
	private CameraSourcePreview mPreview;
	private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
	private BarcodeDetectionInterface mDetectionInterface;

	private long lastDetection = 0;
	private boolean cameraOrientationFront = false;
	private boolean hasFrontCamera;
	private boolean hasBackCamera;
	private static final int RC_HANDLE_CAMERA_PERM = 2;

	private static final int RC_HANDLE_GMS = 9001;
	private static final Pattern CARNET_AZUL_PATTERN = Pattern.compile("^https:\\/\\/portal\\.sidiv\\.registrocivil\\.cl\\/docstatus\\?RUN=([0-9]+)-([0-9k])&type=CEDULA&serial=([0-9]+)&mrz=.*$");
	private static final Pattern CARNET_NARANJO_PATTERN = Pattern.compile("^([0-9]+)$");
	/**
	 * Lifecycle call
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Lifecycle call
	 *
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_barcode_camera, container, false);
		final PackageManager packageManager = 	getActivity().getPackageManager();
		hasFrontCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		hasBackCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// The back camera is preferred. The front camera is used only when it is the sole camera,
		// and with neither camera no view is created.
		if(!hasBackCamera && hasFrontCamera)
			cameraOrientationFront = true;
		else
			if(!hasFrontCamera && !hasBackCamera) {
				((AttendanceActivity) getActivity()).onNoCameraAvailable();
				return null;
			}


		mPreview = (CameraSourcePreview) v.findViewById(R.id.preview);
		mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) v.findViewById(R.id.graphicOverlay);

		mDetectionInterface = new BarcodeDetectionInterface()
		{
			@Override
			public void onBarcode(Barcode barcode)
			{
				if(barcode ==  null)
					return;

				final String value = barcode.rawValue.trim();

				// Taken before any format check, so even unrecognised or rejected reads update the
				// time of the last detection.
				lastDetection = System.currentTimeMillis();
				if(value.startsWith("ucampus")){
					// Every occurrence of the prefix is removed, not just the leading one.
					final String userCode = value.replace("ucampus", "");
					((AttendanceActivity)getActivity()).onSuccessBarcodeReading(userCode);
				}else if(value.startsWith("https://portal.sidiv.registrocivil")){
					// Only a full match counts. A link with this prefix but another shape is
					// dropped, and it is not kept as a repeat candidate.
					final Matcher matcher = CARNET_AZUL_PATTERN.matcher(value);

					if(!matcher.matches()){
						return;
					}

					// Group 1 is the RUN digits without the check digit. For "RUN=12345678-k" this
					// gives "12345678".
					final String userCode = matcher.group(1);
					((AttendanceActivity)getActivity()).onSuccessBarcodeReading(userCode);
				}else {
					// Anything else is taken as an older card: only the first nine characters
					// count, and a value shorter than nine becomes empty so the digit pattern
					// fails.
					final String userCode = value.length() >= 9 ? value.substring(0, 9) : "";
					final Matcher matcher = CARNET_NARANJO_PATTERN.matcher(userCode);
					if(matcher.matches()){
						//Si no cumple con el rut, tiene probabiilidad de ser el carnet antiguo
						final String oldUserCode = userCode.substring(0, 8);
						final List<String> recognizedRuts = new LinkedList<String>();
						if(RutUtilities.checkRut(RutUtilities.getRut(userCode)))
							recognizedRuts.add(userCode.substring(0, 8));
						if(RutUtilities.checkRut(RutUtilities.getRut(oldUserCode)))
							recognizedRuts.add(oldUserCode.substring(0, 7));
						if(recognizedRuts.size() > 0) {
							((AttendanceActivity)getActivity()).onSuccessBarcodeReading(recognizedRuts);
							return;
						}
					}
					//Just takes the same scan twice for another scan (Needed for invalid barcodes)
					if(value.equals(lastNoRecognizedRead)) {
						((AttendanceActivity) getActivity()).onSuccessBarcodeReading(value);
					}else {
						lastNoRecognizedRead = value;
					}
				}
			}
		};

		// Check for the camera permission before accessing the camera.  If the
		// permission is not granted yet, request permission.
		//Show the camera as soon it has been created
		v.post(new Runnable() {
			@Override
			public void run() {
				checkAndStartCamera();
			}
		});
		return v;
	}

	public void checkAndStartCamera(){
		int rc = ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
				Manifest.permission.CAMERA);
		if (rc == PackageManager.PERMISSION_GRANTED) {
			createCameraSource(true, false);
			startCameraSource();
		} else {
			requestCameraPermission();
		}
	}

	@Override
	public String getCurrentTag() {
		return "attendance";
	}

	@Override
	public void onResume(){
		super.onResume();
		startCameraSource();
	}

	@Override
	public boolean onKeyDownMenu() {
		return false;
	}

	@Override
	public void onPause(){
		super.onPause();
		if (mPreview != null) {
			mPreview.stop();
		}
	}

	@Override
	public boolean customBackPressed(){
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPreview != null) {
			mPreview.release();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Handles the requesting of the camera permission.  This includes
	 * showing a dialog explaining why the permission is needed then
	 * sending the request.
	 */
	private void requestCameraPermission() {
		Log.w(TAG, "Camera permission is not granted. Requesting permission");

		final Activity thisActivity = getActivity();
		final String[] permissions = new String[]{Manifest.permission.CAMERA};

		if (!ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,
				Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(thisActivity, permissions,
					RC_HANDLE_CAMERA_PERM);
			return;
		}

		final DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				getActivity().finish();
			}
		};

		final DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				ActivityCompat.requestPermissions(thisActivity, permissions,
						RC_HANDLE_CAMERA_PERM);
			}
		};

		MessageUtilities.showDialog(
				(ActivityRunningInterface)getActivity(), "U-Cursos", getString(R.string.assistance_need_camera)
				, getString(R.string.accept), onAccept, getString(R.string.cancel), onCancel
		);
	}


	/**
	 * Creates the camera source with a QR and PDF417 barcode detector, if it doesn't exist yet.
	 *
	 * @param autoFocus
	 * @param useFlash
	 */
	private void createCameraSource(boolean autoFocus, boolean useFlash) {
		// Callers may run this more than once. An existing source is kept, so flipCamera must
		// clear it first for the new facing to take effect.
		if(mCameraSource != null)
			return;
		// The fragment may have been detached before the posted start or the permission result
		// arrives, and getActivity() would then be null.
		if(!isAdded())
			return;
		Context context = getActivity().getApplicationContext();

		BarcodeDetector barcodeDetector =
				new BarcodeDetector.Builder(context)
						.setBarcodeFormats(Barcode.QR_CODE | Barcode.PDF417)
						.build();

		BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, mDetectionInterface);
		barcodeDetector.setProcessor(
				new MultiProcessor.Builder<>(barcodeFactory).build());
		if (!barcodeDetector.isOperational()) {
			// Note: The first time that an app using the barcode or face API is installed on a
			// device, GMS will download a native libraries to the device in order to do detection.
			// Usually this completes before the app is run for the first time.  But if that
			// download has not yet completed, then the above call will not detect any barcodes
			// and/or faces.
			//
			// isOperational() can be used to check if the required native libraries are currently
			// available.  The detectors will automatically become operational once the library
			// downloads complete on device.
			Log.w(TAG, "Detector dependencies are not yet available.");

			// Check for low storage.  If there is low storage, the native library will not be
			// downloaded, so detection will not become operational.
			IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			// A sticky broadcast is read with a null receiver. A non-null result means the
			// low-storage intent is current, so the detector's native library may never download.
			boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

			if (hasLowStorage) {
				Toast.makeText(context, R.string.low_storage_error, Toast.LENGTH_LONG).show();
				Log.w(TAG, getString(R.string.low_storage_error));
			}
		}
		// A barcode detector is created to track barcodes.  An associated multi-processor instance
		// is set to receive the barcode detection results, track the barcodes, and maintain
		// graphics for each barcode on screen.  The factory is used by the multi-processor to
		// create a separate tracker instance for each barcode.
		mCameraSource =
				new CameraSource.Builder(getActivity().getApplicationContext(), barcodeDetector)
						.setFacing(cameraOrientationFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)
						.setRequestedFps(15.0f)
						.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
						.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
						.build();
	}

	/**
	 * Callback for the result from requesting permissions. This method
	 * is invoked for every call on {@link #requestPermissions(String[], int)}.
	 * <p>
	 * <strong>Note:</strong> It is possible that the permissions request interaction
	 * with the user is interrupted. In this case you will receive empty permissions
	 * and results arrays which should be treated as a cancellation.
	 * </p>
	 *
	 * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
	 * @param permissions  The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions
	 *                     which is either {@link PackageManager#PERMISSION_GRANTED}
	 *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
	 * @see #requestPermissions(String[], int)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != RC_HANDLE_CAMERA_PERM) {
			Log.d(TAG, "Got unexpected permission result: " + requestCode);
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array means the request was interrupted and is treated as a denial.
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "Camera permission granted - initialize the camera source");
			// we have permission, so create the camerasource
			createCameraSource(true, false);
			return;
		}

		Log.e(TAG, "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		};

		MessageUtilities.showDialog(
				(ActivityRunningInterface)getActivity(), "U-Cursos", getString(R.string.no_camera_permission)
				, getString(R.string.accept), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						getActivity().finish();
					}
				}, null, null
		);
	}

	//==============================================================================================
	// Camera Source Preview
	//==============================================================================================

	/**
	 * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
	 * (e.g., because onResume was called before the camera source was created), this will be called
	 * again when the camera source is created.
	 */
	private void startCameraSource() throws SecurityException {

		// check that the device has play services available.
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
				getActivity().getApplicationContext());
		// The error dialog is shown, but the method goes on and still tries to start the preview.
		if (code != ConnectionResult.SUCCESS) {
			Dialog dlg =
					GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, RC_HANDLE_GMS);
			dlg.show();
		}

		if (mCameraSource != null) {
			try {
				mPreview.invalidate();
				mPreview.start(mCameraSource, mGraphicOverlay);
			} catch (IOException e) {
				Log.e(TAG, "Unable to start camera source.", e);
				// After an I/O failure the source is dropped so that a later createCameraSource
				// builds a new one.
				mCameraSource.release();
				mCameraSource = null;
			}catch (RuntimeException re){
				((AttendanceActivity) getActivity()).onNoCameraAvailable();
			}
		}
	}

	public void flipCamera(){
		// The preview's source and its detector are released and the source cleared before the
		// facing flips. Otherwise createCameraSource would return early and keep the old camera.
		mPreview.release();
		mCameraSource = null;
		this.cameraOrientationFront = !this.cameraOrientationFront;
		checkAndStartCamera();
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		getActivity().getMenuInflater().inflate(R.menu.attendance, menu);
	}


	private String lastNoRecognizedRead = "";
}
