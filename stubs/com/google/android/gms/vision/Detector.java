/*
 * Stand-in for com.google.android.gms.vision.Detector (Google Play services vision API), which is not served
 * here. A detector finds items in a frame and hands them to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in frames and hands the results of each frame to its processor.
 *
 * @param <T> type of the detected items
 */
public abstract class Detector<T> {

	private Processor<T> processor;

	/**
	 * Finds the items in a frame.
	 *
	 * @return the items found, keyed by an id that stays the same for the same item in later frames
	 */
	public abstract SparseArray<T> detect(Frame frame);

	/**
	 * Detects the items of a frame and hands them to the processor, on the caller's thread.
	 */
	public void receiveFrame(Frame frame) {
		SparseArray<T> items = detect(frame);
		synchronized (this) {
			if (processor != null)
				processor.receiveDetections(new Detections<T>(items));
		}
	}

	public synchronized void setProcessor(Processor<T> processor) {
		this.processor = processor;
	}

	/**
	 * Releases the processor; later frames go nowhere.
	 */
	public synchronized void release() {
		if (processor != null) {
			processor.release();
			processor = null;
		}
	}

	/**
	 * Receives the results of each frame.
	 */
	public interface Processor<T> {
		void receiveDetections(Detections<T> detections);

		void release();
	}

	/**
	 * The items detected in one frame.
	 */
	public static class Detections<T> {
		private final SparseArray<T> detectedItems;

		public Detections(SparseArray<T> detectedItems) {
			this.detectedItems = detectedItems;
		}

		public SparseArray<T> getDetectedItems() {
			return detectedItems;
		}
	}
}
