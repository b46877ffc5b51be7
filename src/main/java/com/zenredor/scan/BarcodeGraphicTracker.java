package com.zenredor.scan;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.zenredor.scan.ui.camera.GraphicOverlay;

/**
 * Follows one barcode while the camera sees it: reports it to the listener when it first appears
 * and keeps its graphic on the overlay until it is lost.
 */
class BarcodeGraphicTracker extends Tracker<Barcode> {

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;
    private final BarcodeTrackerFactory.OnBarcodeListener onBarcodeListener;

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, BarcodeTrackerFactory.OnBarcodeListener onBarcodeListener) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.onBarcodeListener = onBarcodeListener;
    }

    /** Called on the detector's thread when a new barcode is seen. */
    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.setId(id);
        // The listener is optional; with null the barcode is only drawn.
        if (onBarcodeListener != null) {
            onBarcodeListener.onBarcodeFound(item);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // Added again on every update because onMissing takes it off. The overlay keeps a set, so
        // adding it again while it is shown has no effect.
        overlay.add(graphic);
        graphic.updateItem(item);
    }

    /** Hidden while the barcode is briefly out of sight; it may come back. */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        // The barcode is gone for good; this is the last time this graphic is removed.
        overlay.remove(graphic);
    }
}
