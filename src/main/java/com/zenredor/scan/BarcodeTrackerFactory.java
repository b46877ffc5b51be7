/*
 * Supplies the MultiProcessor with one tracker per newly detected barcode. Each tracker gets its
 * own BarcodeGraphic on the shared overlay and the factory's current barcode listener.
 */
package com.zenredor.scan;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.zenredor.scan.ui.camera.GraphicOverlay;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private OnBarcodeListener onBarcodeListener;

    BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> mGraphicOverlay, OnBarcodeListener onBarcodeListener) {
        this.mGraphicOverlay = mGraphicOverlay;
        this.onBarcodeListener = onBarcodeListener;
    }

    public GraphicOverlay<BarcodeGraphic> getmGraphicOverlay() {
        return mGraphicOverlay;
    }

    public void setmGraphicOverlay(GraphicOverlay<BarcodeGraphic> mGraphicOverlay) {
        this.mGraphicOverlay = mGraphicOverlay;
    }

    /**
     * Only trackers created after this call receive the new listener.
     */
    public void setOnBarcodeListener(OnBarcodeListener onBarcodeListener) {
        this.onBarcodeListener = onBarcodeListener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
        return new BarcodeGraphicTracker(mGraphicOverlay, graphic, onBarcodeListener);
    }

    public interface OnBarcodeListener {
        void onBarcodeFound(Barcode barcode);
    }
}
