package cl.lanrimex.ing.adi.ucursos.attendance;

import cl.lanrimex.ing.adi.ucursos.fragments.BarcodeCameraFragment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Creates, for each barcode that appears, a tracker that shows its box on the overlay while it is seen and hands
 * the barcode once to the detection interface when it appears.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

	private final GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
	private final BarcodeCameraFragment.BarcodeDetectionInterface mDetectionInterface;

	public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> graphicOverlay,
								 BarcodeCameraFragment.BarcodeDetectionInterface detectionInterface) {
		mGraphicOverlay = graphicOverlay;
		mDetectionInterface = detectionInterface;
	}

	@Override
	public Tracker<Barcode> create(Barcode barcode) {
		// Each new barcode gets its own graphic, so several barcodes are boxed at once.
		return new BarcodeGraphicTracker(new BarcodeGraphic(mGraphicOverlay));
	}

	/**
	 * Follows one barcode; called on the camera source's processing thread.
	 */
	private class BarcodeGraphicTracker extends Tracker<Barcode> {
		private final BarcodeGraphic mGraphic;

		BarcodeGraphicTracker(BarcodeGraphic graphic) {
			mGraphic = graphic;
		}

		@Override
		public void onNewItem(int id, Barcode item) {
			// The graphic draws nothing until its first onUpdate hands it a barcode.
			mGraphicOverlay.add(mGraphic);
			// Runs on the processing thread, not the UI thread. A barcode that leaves and comes
			// back gets a new tracker and is reported again.
			mDetectionInterface.onBarcode(item);
		}

		@Override
		public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
			mGraphic.updateItem(item);
		}

		@Override
		public void onDone() {
			// Removes only this tracker's graphic; the others stay on the overlay.
			mGraphicOverlay.remove(mGraphic);
		}
	}
}
