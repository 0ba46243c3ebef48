/*
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (Google Play services vision API), which is
 * not served here. Decodes QR and PDF417 codes for real with ZXing (com.google.zxing:core).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the barcode of a frame's luminance with ZXing. The same text keeps the same id in later frames, so a
 * processor can follow it.
 */
public final class BarcodeDetector extends Detector<Barcode> {

	private final MultiFormatReader reader = new MultiFormatReader();
	private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
	private final Map<String, Integer> ids = new HashMap<>();

	private BarcodeDetector(int formats) {
		List<BarcodeFormat> possibleFormats = new ArrayList<>();
		if ((formats & Barcode.QR_CODE) != 0)
			possibleFormats.add(BarcodeFormat.QR_CODE);
		if ((formats & Barcode.PDF417) != 0)
			possibleFormats.add(BarcodeFormat.PDF_417);
		// No format asked for: ZXing tries every format it knows
		if (!possibleFormats.isEmpty())
			hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
	}

	/**
	 * @return true: the decoder is part of the app
	 */
	public boolean isOperational() {
		// Always true here. The Play services detector reports false until its native code is
		// available.
		return true;
	}

	@Override
	public synchronized SparseArray<Barcode> detect(Frame frame) {
		SparseArray<Barcode> barcodes = new SparseArray<>();
		Frame.Metadata metadata = frame.getMetadata();
		int width = metadata.getWidth();
		int height = metadata.getHeight();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
				toArray(frame.getGrayscaleImageData()), width, height, 0, 0, width, height, false);
		Result result;
		try {
			// This decodes at most one code per frame, unlike the Play services detector, which
			// can return several.
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
		} catch (NotFoundException e) {
			return barcodes;
		} finally {
			reader.reset();
		}

		List<Point> points = new ArrayList<>();
		if (result.getResultPoints() != null) {
			for (ResultPoint point : result.getResultPoints()) {
				if (point != null)
					points.add(upright(point, width, height, metadata.getRotation()));
			}
		}
		Integer id = ids.get(result.getText());
		if (id == null) {
			id = ids.size();
			ids.put(result.getText(), id);
		}
		barcodes.put(id, new Barcode(result.getText(), points.toArray(new Point[0])));
		return barcodes;
	}

	/**
	 * Where a point of the image lies once the image is turned upright.
	 *
	 * @param rotation quarter turns clockwise that make the image upright
	 */
	private static Point upright(ResultPoint point, int width, int height, int rotation) {
		int x = (int) point.getX();
		int y = (int) point.getY();
		switch (rotation & 3) {
			case 1:
				return new Point(height - 1 - y, x);
			case 2:
				return new Point(width - 1 - x, height - 1 - y);
			case 3:
				return new Point(y, width - 1 - x);
			default:
				return new Point(x, y);
		}
	}

	private static byte[] toArray(ByteBuffer buffer) {
		if (buffer.hasArray() && buffer.arrayOffset() == 0)
			return buffer.array();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}

	public static class Builder {
		private int formats;

		public Builder(Context context) {
		}

		/**
		 * @param formats {@link Barcode#QR_CODE}, {@link Barcode#PDF417} or both or-ed together
		 */
		public Builder setBarcodeFormats(int formats) {
			this.formats = formats;
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector(formats);
		}
	}
}
