package cl.lanrimex.ing.adi.ucursos.attendance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws the box of a detected barcode on a {@link GraphicOverlay}.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

	private final Paint mRectPaint;
	/**
	 * Written on the detector's processing thread and read on the UI thread in draw.
	 */
	private volatile Barcode mBarcode;

	BarcodeGraphic(GraphicOverlay overlay) {
		super(overlay);
		mRectPaint = new Paint();
		mRectPaint.setColor(Color.GREEN);
		mRectPaint.setStyle(Paint.Style.STROKE);
		// 4 dp in pixels; at a density of 2.0 the stroke is 8 px wide.
		mRectPaint.setStrokeWidth(4.0f * overlay.getResources().getDisplayMetrics().density);
	}

	/**
	 * Draws the box of this reading of the barcode from now on.
	 */
	void updateItem(Barcode barcode) {
		mBarcode = barcode;
		postInvalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// Read once so that the whole box comes from the same reading.
		Barcode barcode = mBarcode;
		if (barcode == null)
			return;
		RectF rect = new RectF(barcode.getBoundingBox());
		rect.left = translateX(rect.left);
		rect.right = translateX(rect.right);
		rect.top = translateY(rect.top);
		rect.bottom = translateY(rect.bottom);
		// The front camera's mirroring swaps left and right
		rect.sort();
		canvas.drawRect(rect, mRectPaint);
	}
}
