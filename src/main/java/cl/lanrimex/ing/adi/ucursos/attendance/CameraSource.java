package cl.lanrimex.ing.adi.ucursos.attendance;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens a camera, shows its preview on a surface and hands each preview frame to a detector. The frames are
 * detected on a thread of the source's own; while it is busy, only the newest frame waits and older ones go back
 * to the camera. A frame's buffer is given back to the camera ({@link Camera#addCallbackBuffer(byte[])}) once its
 * detection has ended.
 */
public class CameraSource {

	private static final String TAG = "CameraSource";
	/** Preview size looked for; the camera's closest size is used. */
	private static final int PREVIEW_WIDTH = 1024;
	private static final int PREVIEW_HEIGHT = 768;
	/** Frame buffers handed to the camera. */
	private static final int BUFFER_COUNT = 4;

	private final Context mContext;
	private final Detector<?> mDetector;
	private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	private float mRequestedFps = 30.0f;
	private String mFocusMode;
	private String mFlashMode;

	/**
	 * Guards start and stop, so the camera is opened or released by only one caller at a time.
	 */
	private final Object mCameraLock = new Object();
	private Camera mCamera;
	private Camera.Size mPreviewSize;
	/** Quarter turns clockwise that make a frame upright. */
	private int mRotation;
	private FrameProcessor mFrameProcessor;
	private Thread mProcessingThread;

	private CameraSource(Context context, Detector<?> detector) {
		mContext = context;
		mDetector = detector;
	}

	/**
	 * Opens the camera and starts its preview on the surface, and the detection of its frames.
	 *
	 * @throws IOException      if the preview can't be shown on the surface
	 * @throws RuntimeException if there is no camera with the facing asked for, or it can't be opened
	 */
	public void start(SurfaceHolder surfaceHolder) throws IOException {
		synchronized (mCameraLock) {
			if (mCamera != null)
				return;
			// Must exist before createCamera, which registers it as the camera's preview callback.
			mFrameProcessor = new FrameProcessor();
			mCamera = createCamera();
			mProcessingThread = new Thread(mFrameProcessor, TAG);
			// A daemon thread does not keep the process alive if stop is never called.
			mProcessingThread.setDaemon(true);
			mProcessingThread.start();
			// The processing thread is already waiting, so the first frames have a consumer.
			mCamera.setPreviewDisplay(surfaceHolder);
			mCamera.startPreview();
		}
	}

	/**
	 * Stops the detection and the preview and closes the camera. The source may be started again.
	 */
	public void stop() {
		synchronized (mCameraLock) {
			if (mFrameProcessor != null) {
				// Wakes the processing thread and makes it return; without this, the join below
				// would wait forever.
				mFrameProcessor.stop();
				mFrameProcessor = null;
			}
			if (mProcessingThread != null) {
				try {
					// The camera is released only once no frame is being detected
					mProcessingThread.join();
				} catch (InterruptedException e) {
					Log.d(TAG, "Frame processing thread interrupted on stop.");
				}
				mProcessingThread = null;
			}
			// Released only after the processing thread has ended, so no detection still holds one
			// of its buffers.
			if (mCamera != null) {
				mCamera.stopPreview();
				// Frames stop arriving before release, so no frame is delivered to a processor
				// that has been stopped.
				mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.release();
				mCamera = null;
			}
		}
	}

	/**
	 * Stops the source and releases its detector.
	 */
	public void release() {
		stop();
		mDetector.release();
	}

	/**
	 * @return size of the camera's frames, as the camera gives them (not turned upright); null before start
	 */
	public Camera.Size getPreviewSize() {
		return mPreviewSize;
	}

	/**
	 * @return {@link Camera.CameraInfo#CAMERA_FACING_BACK} or {@link Camera.CameraInfo#CAMERA_FACING_FRONT}
	 */
	public int getCameraFacing() {
		return mFacing;
	}

	private Camera createCamera() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraId = -1;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == mFacing) {
				cameraId = i;
				break;
			}
		}
		if (cameraId == -1)
			throw new RuntimeException("Could not find requested camera.");

		Camera camera = Camera.open(cameraId);
		Camera.Parameters parameters = camera.getParameters();

		mPreviewSize = selectPreviewSize(parameters.getSupportedPreviewSizes());
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		int[] fpsRange = selectFpsRange(parameters.getSupportedPreviewFpsRange());
		if (fpsRange != null)
			parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
					fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
		parameters.setPreviewFormat(ImageFormat.NV21);
		if (isSupported(mFocusMode, parameters.getSupportedFocusModes()))
			parameters.setFocusMode(mFocusMode);
		if (isSupported(mFlashMode, parameters.getSupportedFlashModes()))
			parameters.setFlashMode(mFlashMode);
		camera.setDisplayOrientation(computeRotation(cameraInfo));
		camera.setParameters(parameters);

		camera.setPreviewCallbackWithBuffer(mFrameProcessor);
		// NV21 uses 12 bits per pixel; for 1024x768 that is 1024 * 768 * 12 / 8 = 1,179,648 bytes
		// per buffer.
		int bufferSize = (int) Math.ceil(mPreviewSize.width * mPreviewSize.height
				* ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0);
		for (int i = 0; i < BUFFER_COUNT; i++)
			camera.addCallbackBuffer(new byte[bufferSize]);
		return camera;
	}

	/**
	 * Keeps in {@link #mRotation} the turn that makes a frame upright on the current display.
	 *
	 * @return the angle the preview must be turned by on the display
	 */
	private int computeRotation(Camera.CameraInfo cameraInfo) {
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int degrees;
		// Any other value, including ROTATION_0, counts as 0 degrees.
		switch (windowManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
		}
		int angle;
		int displayAngle;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// For example, a front camera mounted at 270 on an unrotated display gives angle 270
			// and a display angle of 90.
			angle = (cameraInfo.orientation + degrees) % 360;
			// The front camera's preview is mirrored on the display
			displayAngle = (360 - angle) % 360;
		} else {
			// For example, a back camera mounted at 90 on an unrotated display gives angle 90, so
			// mRotation becomes 1.
			angle = (cameraInfo.orientation - degrees + 360) % 360;
			displayAngle = angle;
		}
		// The detector's frame rotation is counted in quarter turns, 0 to 3.
		mRotation = angle / 90;
		return displayAngle;
	}

	private static Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
		Camera.Size selected = null;
		int minDiff = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			// Sums the distances in width and height; 960x720 scores 64 + 48 = 112 and 1280x720
			// scores 256 + 48 = 304, so 960x720 wins.
			int diff = Math.abs(size.width - PREVIEW_WIDTH) + Math.abs(size.height - PREVIEW_HEIGHT);
			if (diff < minDiff) {
				selected = size;
				minDiff = diff;
			}
		}
		return selected;
	}

	private int[] selectFpsRange(List<int[]> ranges) {
		if (ranges == null)
			return null;
		// The camera gives its ranges in frames per second times 1000, so 30 fps becomes 30000.
		int desired = (int) (mRequestedFps * 1000.0f);
		int[] selected = null;
		int minDiff = Integer.MAX_VALUE;
		for (int[] range : ranges) {
			// A range of [30000, 30000] scores 0 and [15000, 30000] scores 15000, so a fixed 30
			// fps range is preferred.
			int diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
					+ Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
			if (diff < minDiff) {
				selected = range;
				minDiff = diff;
			}
		}
		return selected;
	}

	private static boolean isSupported(String mode, List<String> supportedModes) {
		return mode != null && supportedModes != null && supportedModes.contains(mode);
	}

	/**
	 * Receives the camera's frames and detects them one at a time on the processing thread.
	 */
	private class FrameProcessor implements Camera.PreviewCallback, Runnable {
		private final Object mLock = new Object();
		private boolean mActive = true;
		private byte[] mPendingFrame;
		private Camera mPendingCamera;

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			synchronized (mLock) {
				// A frame still waiting is dropped for the newer one, and its buffer goes back
				if (mPendingFrame != null)
					mPendingCamera.addCallbackBuffer(mPendingFrame);
				mPendingFrame = data;
				mPendingCamera = camera;
				mLock.notifyAll();
			}
		}

		@Override
		public void run() {
			while (true) {
				byte[] data;
				Camera camera;
				synchronized (mLock) {
					while (mActive && mPendingFrame == null) {
						try {
							mLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (!mActive)
						return;
					data = mPendingFrame;
					camera = mPendingCamera;
					mPendingFrame = null;
				}
				try {
					// Runs outside mLock, so new frames can replace the pending one while this one
					// is being detected.
					mDetector.receiveFrame(new Frame.Builder()
							.setImageData(ByteBuffer.wrap(data), mPreviewSize.width, mPreviewSize.height, ImageFormat.NV21)
							.setRotation(mRotation)
							.build());
				} catch (RuntimeException e) {
					Log.e(TAG, "Exception thrown from receiver.", e);
				} finally {
					// Always given back, even when the detector throws; each lost buffer leaves
					// the camera one fewer to fill.
					camera.addCallbackBuffer(data);
				}
			}
		}

		void stop() {
			synchronized (mLock) {
				mActive = false;
				// A pending frame's buffer is not given back here; the camera is released right
				// after.
				mPendingFrame = null;
				mLock.notifyAll();
			}
		}
	}

	public static class Builder {
		private final CameraSource mCameraSource;

		public Builder(Context context, Detector<?> detector) {
			mCameraSource = new CameraSource(context, detector);
		}

		/**
		 * @param facing {@link Camera.CameraInfo#CAMERA_FACING_BACK} or {@link Camera.CameraInfo#CAMERA_FACING_FRONT}
		 */
		public Builder setFacing(int facing) {
			mCameraSource.mFacing = facing;
			return this;
		}

		public Builder setRequestedFps(float fps) {
			mCameraSource.mRequestedFps = fps;
			return this;
		}

		/**
		 * @param mode a {@link Camera.Parameters} focus mode, used when the camera supports it; null keeps the
		 *             camera's own
		 */
		public Builder setFocusMode(String mode) {
			mCameraSource.mFocusMode = mode;
			return this;
		}

		/**
		 * @param mode a {@link Camera.Parameters} flash mode, used when the camera supports it; null keeps the
		 *             camera's own
		 */
		public Builder setFlashMode(String mode) {
			mCameraSource.mFlashMode = mode;
			return this;
		}

		public CameraSource build() {
			return mCameraSource;
		}
	}
}
