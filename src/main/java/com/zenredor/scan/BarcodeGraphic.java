/*
 * Holds the latest barcode reported for one tracked code and draws it. updateItem stores the
 * barcode in a volatile field and asks the overlay to redraw. draw reads that field once, maps the
 * bounding box from camera coordinates to view coordinates, and paints the frame and the raw
 * value.
 */
package com.zenredor.scan;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.zenredor.scan.ui.camera.GraphicOverlay;
import com.zenredor.util.Properties;

/**
 * Frames one detected barcode on the overlay with its value written under the frame.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private int id;
    private final Paint rectPaint;
    private final Paint textPaint;
    /**
     * Written in updateItem and read in draw, which can run on another thread.
     */
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        int color = Properties.getInstance().getGlobalColor();
        rectPaint = new Paint();
        rectPaint.setColor(color);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(36.0f);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Barcode getBarcode() {
        return barcode;
    }

    /** Takes the barcode's latest position and redraws. */
    void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local, so the null check and the drawing use the same barcode even if
        // updateItem replaces it meanwhile.
        Barcode current = barcode;
        if (current == null) {
            return;
        }
        RectF rect = new RectF(current.getBoundingBox());
        float left = translateX(rect.left);
        float right = translateX(rect.right);
        // translateX may flip the horizontal axis and swap the two edges; taking min and max keeps
        // left less than or equal to right.
        rect.left = Math.min(left, right);
        rect.right = Math.max(left, right);
        rect.top = translateY(rect.top);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, rectPaint);
        // The text baseline sits one text size (36) below the frame's bottom edge, so the value
        // appears under the frame.
        canvas.drawText(current.rawValue, rect.left, rect.bottom + textPaint.getTextSize(), textPaint);
    }
}
