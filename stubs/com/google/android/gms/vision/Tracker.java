/*
 * Stand-in for com.google.android.gms.vision.Tracker (Google Play services vision API), which is not served here.
 * Follows one detected item from frame to frame.
 */
package com.google.android.gms.vision;

/**
 * Told when its item first appears, is seen again, and is gone.
 *
 * @param <T> type of the tracked item
 */
public class Tracker<T> {

	/**
	 * The item appeared.
	 */
	public void onNewItem(int id, T item) {
	}

	/**
	 * The item was seen in a frame (also the frame where it appeared).
	 */
	public void onUpdate(Detector.Detections<T> detections, T item) {
	}

	/**
	 * The item is no longer seen; the tracker gets no more calls.
	 */
	public void onDone() {
	}
}
