package cl.lanrimex.ing.adi.ucursos.attendance;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a camera source's preview on a surface of its own, starting the source once the surface exists. Its
 * children (the surface and a {@link GraphicOverlay} given in the layout) take the preview's aspect ratio, fitted
 * in the view.
 */
public class CameraSourcePreview extends ViewGroup {

	private static final String TAG = "CameraSourcePreview";

	private final SurfaceView mSurfaceView;
	private boolean mStartRequested;
	private boolean mSurfaceAvailable;
	private CameraSource mCameraSource;
	private GraphicOverlay mOverlay;

	public CameraSourcePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().addCallback(new SurfaceCallback());
		addView(mSurfaceView);
	}

	/**
	 * Starts the source now if the surface exists, else as soon as it does.
	 *
	 * @param overlay told the preview's size and facing when the source starts; may be null
	 * @throws IOException if the source can't show its preview on the surface
	 */
	public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
		mCameraSource = cameraSource;
		mOverlay = overlay;
		// Remembered so that a surface created later still starts the source.
		mStartRequested = true;
		startIfReady();
	}

	public void stop() {
		if (mCameraSource != null)
			mCameraSource.stop();
	}

	public void release() {
		if (mCameraSource != null) {
			mCameraSource.release();
			mCameraSource = null;
		}
	}

	private void startIfReady() throws IOException {
		if (!mStartRequested || !mSurfaceAvailable)
			return;
		mCameraSource.start(mSurfaceView.getHolder());
		if (mOverlay != null) {
			Camera.Size size = mCameraSource.getPreviewSize();
			// The preview size is given as the camera sees it, unrotated; min and max turn it
			// upright for the orientation.
			int min = Math.min(size.width, size.height);
			int max = Math.max(size.width, size.height);
			// The overlay draws on the upright preview
			if (isPortraitMode())
				mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
			else
				mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
			mOverlay.clear();
		}
		// Cleared so that the surface being created again does not start the source again without
		// a new call to start.
		mStartRequested = false;
		// The preview size is known only now, so the children are laid out again at its aspect
		// ratio.
		requestLayout();
	}

	private boolean isPortraitMode() {
		return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int childWidth = width;
		int childHeight = height;
		Camera.Size size = mCameraSource != null ? mCameraSource.getPreviewSize() : null;
		if (size != null) {
			int previewWidth = size.width;
			int previewHeight = size.height;
			if (isPortraitMode()) {
				previewWidth = size.height;
				previewHeight = size.width;
			}
			// Fits the view's width; when the preview is then too tall, fits the view's height instead
			childHeight = (int) ((float) width / previewWidth * previewHeight);
			// For example, a 1080x1920 portrait view and a 1024x768 preview give children of
			// 1080x1440; a 1920x1080 landscape view gives 1440x1080.
			if (childHeight > height) {
				childHeight = height;
				childWidth = (int) ((float) height / previewHeight * previewWidth);
			}
		}
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, childWidth, childHeight);
	}

	private class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder surface) {
			mSurfaceAvailable = true;
			// A surface callback can't throw, so start failures are only logged here.
			try {
				startIfReady();
			} catch (IOException | RuntimeException e) {
				Log.e(TAG, "Could not start camera source.", e);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surface) {
			mSurfaceAvailable = false;
		}
	}
}
