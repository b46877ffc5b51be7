package com.zenredor.scan.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transparent view drawn over the camera preview, showing one graphic per detected item. Items
 * come in camera-preview coordinates; the overlay scales them to its own size (and mirrors them for
 * the front camera). Graphics are added and removed from the detector's thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Guards the graphics and the preview info. onDraw holds it too, so the set does not change
     * while drawing.
     */
    private final Object lock = new Object();
    /**
     * A set: adding a graphic already shown has no effect, and the drawing order is not fixed.
     */
    private final Set<T> graphics = new HashSet<>();
    private int previewWidth;
    private int previewHeight;
    /**
     * Both stay 1 until a draw happens with a preview size set.
     */
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;
    private int facing = CameraSource.CAMERA_FACING_BACK;

    /**
     * One item drawn on the overlay; subclasses draw in view coordinates, converting with the
     * scale and translate helpers.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** A horizontal length in preview pixels as view pixels. */
        public float scaleX(float horizontal) {
            // The factors change only in onDraw, so between setCameraInfo and the next draw they
            // may still be the old ones.
            return horizontal * overlay.widthScaleFactor;
        }

        /** A vertical length in preview pixels as view pixels. */
        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        /** An x position in the preview as an x position in the view, mirrored for the front camera. */
        public float translateX(float x) {
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) {
                // Example: view 1080 wide, x scaled to 100, drawn at 980.
                return overlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context) {
        super(context);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // Invalidated outside the lock. postInvalidate may be called from any thread.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /** A copy of the graphics shown now. */
    public List<T> getGraphics() {
        synchronized (lock) {
            return new ArrayList<>(graphics);
        }
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }

    /** The size of the camera frames (as shown, i.e. already rotated) and which camera gives them. */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Skipped while no preview size is set, so there is no division by zero and the
            // factors keep their last values.
            if (previewWidth != 0 && previewHeight != 0) {
                // Example: view 1080x1920 over 720x1280 frames gives 1.5 for both.
                widthScaleFactor = (float) getWidth() / (float) previewWidth;
                heightScaleFactor = (float) getHeight() / (float) previewHeight;
            }
            // A graphic's draw must not add or remove graphics, because the set is being iterated.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
