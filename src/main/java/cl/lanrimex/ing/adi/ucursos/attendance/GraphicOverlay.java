package cl.lanrimex.ing.adi.ucursos.attendance;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view drawn over the camera preview, holding the graphics of the detected items. The graphics give their
 * positions in pixels of the upright preview; {@link Graphic} turns them into pixels of this view (mirrored for the
 * front camera, whose preview is shown mirrored).
 *
 * @param <T> type of the graphics
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

	private final Object mLock = new Object();
	private int mPreviewWidth;
	private float mWidthScaleFactor = 1.0f;
	private int mPreviewHeight;
	private float mHeightScaleFactor = 1.0f;
	private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * A set: adding the same graphic twice keeps it only once.
	 */
	private final Set<T> mGraphics = new HashSet<>();

	/**
	 * Something drawn on the overlay.
	 */
	public static abstract class Graphic {
		private final GraphicOverlay mOverlay;

		public Graphic(GraphicOverlay overlay) {
			mOverlay = overlay;
		}

		/**
		 * Draws the graphic on the overlay's canvas.
		 */
		public abstract void draw(Canvas canvas);

		/**
		 * @return the x of the view for an x of the upright preview
		 */
		public float translateX(float x) {
			// Scale factors are set in onDraw under mLock, and graphics call this from draw under
			// that same lock. With a 1080 px view and a 768 px preview, x = 100 maps to 140.6, or
			// 939.4 with the front camera.
			float scaled = x * mOverlay.mWidthScaleFactor;
			if (mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				return mOverlay.getWidth() - scaled;
			return scaled;
		}

		/**
		 * @return the y of the view for a y of the upright preview
		 */
		public float translateY(float y) {
			return y * mOverlay.mHeightScaleFactor;
		}

		public void postInvalidate() {
			mOverlay.postInvalidate();
		}
	}

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clear() {
		synchronized (mLock) {
			mGraphics.clear();
		}
		// Called outside the lock; postInvalidate may be called from the processing thread.
		postInvalidate();
	}

	public void add(T graphic) {
		synchronized (mLock) {
			mGraphics.add(graphic);
		}
		postInvalidate();
	}

	public void remove(T graphic) {
		synchronized (mLock) {
			mGraphics.remove(graphic);
		}
		postInvalidate();
	}

	/**
	 * @param previewWidth  width of the upright preview
	 * @param previewHeight height of the upright preview
	 * @param facing        {@link Camera.CameraInfo#CAMERA_FACING_BACK} or {@link Camera.CameraInfo#CAMERA_FACING_FRONT}
	 */
	public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
		synchronized (mLock) {
			mPreviewWidth = previewWidth;
			mPreviewHeight = previewHeight;
			mFacing = facing;
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (mLock) {
			if (mPreviewWidth != 0 && mPreviewHeight != 0) {
				// Until setCameraInfo has run, the factors stay at 1 and positions are drawn
				// unscaled.
				mWidthScaleFactor = (float) getWidth() / mPreviewWidth;
				mHeightScaleFactor = (float) getHeight() / mPreviewHeight;
			}
			for (Graphic graphic : mGraphics)
				graphic.draw(canvas);
		}
	}
}
