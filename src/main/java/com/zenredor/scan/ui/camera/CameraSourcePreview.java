/*
 * Shows a camera source's preview in a child SurfaceView and sizes a GraphicOverlay to match. Two
 * flags record the two preconditions: start() sets startRequested, and the surface callback sets
 * surfaceAvailable. start(), surfaceCreated and onLayout all call startIfReady, so whichever
 * condition arrives last is the one that starts the camera. Once the camera is started, the
 * overlay is given the preview size, oriented to the screen, along with the camera facing.
 */
package com.zenredor.scan.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a surface filling this view, with the overlay (a child in the
 * layout) stacked on top. The camera starts once both start() was called and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Cleared once the camera has started, so that later layout passes do not start it again.
     */
    private boolean startRequested;
    /**
     * surfaceDestroyed clears this, so a later start waits for the next surfaceCreated.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context) {
        this(context, null);
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        // Putting the surface at index 0 means the children added from the layout, such as the
        // overlay, are drawn above it.
        addView(surfaceView, 0);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.overlay = overlay;
        // A null source stops the current one and requests no start.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * After release the source is cleared, so starting again needs a new source.
     */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                // For example, a 1280x720 preview gives min 720 and max 1280; in portrait the
                // overlay gets 720x1280, and in landscape 1280x720.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                // In portrait the camera's landscape frames are shown turned upright.
                if (isPortraitMode()) {
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clear();
            }
            // If cameraSource.start throws, this line is never reached, so the request stays
            // pending and a later layout pass or surfaceCreated tries again.
            startRequested = false;
        }
    }

    private boolean isPortraitMode() {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Every child, the surface and the overlay alike, fills the whole view, so the overlay's
        // scale factors map preview pixels onto the same area the surface covers.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, width, height);
        }
        try {
            startIfReady();
        } catch (IOException e) {
            // Failures are only logged here, because neither caller can pass the exception on.
            Log.e(TAG, "Could not start camera source.", e);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
