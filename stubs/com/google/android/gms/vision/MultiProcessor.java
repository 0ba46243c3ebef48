/*
 * Stand-in for com.google.android.gms.vision.MultiProcessor (Google Play services vision API), which is not
 * served here. Keeps one tracker per detected item.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * Processor that creates a tracker (through its factory) for each item id that appears, updates it while the item
 * is seen and ends it once the item has been missing from more than {@link #MAX_GAP_FRAMES} frames in a row, so a
 * code that a frame or two fail to decode keeps its tracker.
 *
 * @param <T> type of the detected items
 */
public class MultiProcessor<T> implements Detector.Processor<T> {

	/**
	 * Creates the tracker of a new item.
	 */
	public interface Factory<T> {
		Tracker<T> create(T item);
	}

	/** Frames in a row an item may be missing from before its tracker ends. */
	private static final int MAX_GAP_FRAMES = 3;

	private final Factory<T> factory;
	private final SparseArray<Tracker<T>> trackers = new SparseArray<>();
	private final SparseIntArray missedFrames = new SparseIntArray();

	private MultiProcessor(Factory<T> factory) {
		this.factory = factory;
	}

	@Override
	public synchronized void receiveDetections(Detector.Detections<T> detections) {
		SparseArray<T> items = detections.getDetectedItems();
		// Items not seen in this frame
		for (int i = trackers.size() - 1; i >= 0; i--) {
			int id = trackers.keyAt(i);
			if (items.indexOfKey(id) >= 0)
				continue;
			// Unlike the Play services MultiProcessor, a missed frame gives the tracker no
			// onMissing call; only onDone comes after the gap.
			int missed = missedFrames.get(id) + 1;
			missedFrames.put(id, missed);
			if (missed > MAX_GAP_FRAMES) {
				Tracker<T> tracker = trackers.valueAt(i);
				trackers.removeAt(i);
				missedFrames.delete(id);
				tracker.onDone();
			}
		}
		for (int i = 0; i < items.size(); i++) {
			int id = items.keyAt(i);
			T item = items.valueAt(i);
			Tracker<T> tracker = trackers.get(id);
			if (tracker == null) {
				tracker = factory.create(item);
				trackers.put(id, tracker);
				tracker.onNewItem(id, item);
			}
			missedFrames.delete(id);
			tracker.onUpdate(detections, item);
		}
	}

	@Override
	public synchronized void release() {
		for (int i = 0; i < trackers.size(); i++)
			trackers.valueAt(i).onDone();
		trackers.clear();
		missedFrames.clear();
	}

	public static class Builder<T> {
		private final Factory<T> factory;

		public Builder(Factory<T> factory) {
			this.factory = factory;
		}

		public MultiProcessor<T> build() {
			return new MultiProcessor<>(factory);
		}
	}
}
