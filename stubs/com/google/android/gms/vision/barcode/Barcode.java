/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode (Google Play services vision API), which is not
 * served here. A decoded code: its text and where it lies in the upright frame.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A barcode read from a frame.
 */
public class Barcode {

	/** Format flag for {@link BarcodeDetector.Builder#setBarcodeFormats(int)}: QR code. */
	public static final int QR_CODE = 1;
	/** Format flag for {@link BarcodeDetector.Builder#setBarcodeFormats(int)}: PDF417. */
	public static final int PDF417 = 1 << 1;

	/** Text encoded in the code. */
	public String rawValue;
	/** Points of the code found in the upright frame, in its pixels. */
	public Point[] cornerPoints;

	public Barcode(String rawValue, Point[] cornerPoints) {
		this.rawValue = rawValue;
		this.cornerPoints = cornerPoints;
	}

	/**
	 * @return the smallest rectangle holding the corner points (empty when there are none)
	 */
	public Rect getBoundingBox() {
		Rect box = new Rect();
		if (cornerPoints == null || cornerPoints.length == 0)
			return box;
		box.set(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
		for (Point p : cornerPoints)
			box.union(p.x, p.y);
		return box;
	}
}
