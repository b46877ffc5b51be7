/*
 * Opens a camera chosen by facing and sets its preview size, frame rate, NV21 format, focus, flash
 * and rotation from the builder's values, then streams preview frames to a Google Play services
 * vision detector. Frames arrive through the camera's buffered preview callback in FrameProcessor,
 * which keeps only the newest unread buffer and wakes its own thread. That thread wraps the buffer
 * in a Frame, calls receiveFrame and then hands the buffer back to the camera. cameraLock guards
 * opening, closing and zooming, while frameLock guards the pending buffer and the active flag; the
 * call order is build, start, any stop/start pairs, then release once.
 */
package com.zenredor.scan.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the device camera for a detector: shows the preview on a surface and hands the preview
 * frames, one at a time, to the detector on a background thread. Frames that arrive while the
 * detector is still busy are dropped. Focus mode, flash mode and zoom are passed to the camera as
 * far as it supports them.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = "CameraSource";

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private final Context context;
    private final Detector<?> detector;
    /**
     * Requested settings, filled by Builder and read only in createCamera, so they apply from the
     * next start.
     */
    private int facing = CAMERA_FACING_BACK;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    private final Object cameraLock = new Object();
    /**
     * Volatile because the processing thread reads it outside cameraLock when it returns buffers;
     * null whenever the camera is closed.
     */
    private volatile Camera camera;
    /**
     * The size chosen on the last start; it sizes the preview buffers and every Frame, and it
     * stays set after stop.
     */
    private Size previewSize;
    /**
     * Quarter turns, 0 to 3, that the detector must apply to each frame; worked out in
     * setRotation.
     */
    private int rotation;

    private Thread processingThread;
    /**
     * Created once in build and reused across start/stop cycles; only the thread is new on each
     * start.
     */
    private FrameProcessor frameProcessor;

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        /** CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1). */
        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        /** The camera's supported size nearest to this is used. */
        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /** A Camera.Parameters focus mode such as "continuous-picture"; null keeps the camera's own. */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        /** A Camera.Parameters flash mode such as "torch"; null keeps the camera's own. */
        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            cameraSource.frameProcessor = cameraSource.new FrameProcessor();
            return cameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Opens the camera, shows its preview on the holder's surface and starts detecting.
     *
     * @throws IOException when the camera cannot be opened or cannot use the surface
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        // A second start while the camera is running is ignored, even with a different holder.
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            camera = createCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();

            // active is set before the thread starts because a previous stop left it false, and
            // run would otherwise return at once.
            processingThread = new Thread(frameProcessor, TAG);
            frameProcessor.setActive(true);
            processingThread.start();
        }
        return this;
    }

    /** Stops the preview and detection and closes the camera; start may be called again. */
    public void stop() {
        synchronized (cameraLock) {
            // Clearing active and notifying wakes a thread parked in wait; join then waits for any
            // receiveFrame in progress, so the camera is released only after the thread has ended.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /** Stops the camera and frees the detector; the source cannot be started again. */
    public void release() {
        synchronized (cameraLock) {
            // stop runs first, so no thread is still inside receiveFrame when the detector is
            // released.
            stop();
            frameProcessor.release();
        }
    }

    /** The size of the preview frames, or null before start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Zooms in (scale above 1) or out (below 1) by a pinch factor. Returns the new zoom index, or
     * 0 when the camera is not running or cannot zoom.
     */
    public int doZoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return 0;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                Log.w(TAG, "Zoom is not supported on this device");
                return 0;
            }
            int maxZoom = parameters.getMaxZoom();
            // The zoom index is made 1-based so that multiplying starts from the lowest step.
            // Zooming in adds scale times a tenth of the range, and zooming out multiplies. With
            // maxZoom 30 and zoom 4, a scale of 1.2 gives 5 + 3.6 = 8.6, which rounds to 9 and
            // becomes index 8. A scale of 0.5 gives 2.5, which rounds to 3 and becomes index 2;
            // the result is then clamped to 0..maxZoom.
            int currentZoom = parameters.getZoom() + 1;
            float newZoom = scale > 1 ? currentZoom + scale * (maxZoom / 10f) : currentZoom * scale;
            int zoom = Math.round(newZoom) - 1;
            zoom = Math.max(0, Math.min(maxZoom, zoom));
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
            return zoom;
        }
    }

    private Camera createCamera() throws IOException {
        // A missing camera of the wanted facing is reported as an IOException, the same as a
        // failed open, so callers of start handle one exception type.
        int cameraId = findCameraId(facing);
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera newCamera;
        try {
            newCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }

        Camera.Parameters parameters = newCamera.getParameters();
        Camera.Size size = nearestPreviewSize(parameters.getSupportedPreviewSizes());
        // With no supported size list, the camera's current preview size stays in place;
        // previewSize records whichever size is used, because buffers and Frames depend on it.
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            previewSize = new Size(size.width, size.height);
        } else {
            Camera.Size current = parameters.getPreviewSize();
            previewSize = new Size(current.width, current.height);
        }
        int[] fpsRange = nearestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // NV21 is needed because the buffers are sized for it and every Frame declares that
        // format.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Null or unsupported focus and flash modes are skipped without failing the start.
        if (focusMode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        setRotation(newCamera, parameters, cameraId);
        // If the camera rejects the parameters, it is released before the exception propagates, so
        // this failure leaves no camera open.
        try {
            newCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            newCamera.release();
            throw e;
        }

        // The buffers are added after the parameters are set, since createPreviewBuffer sizes them
        // from the previewSize chosen above.
        newCamera.setPreviewCallbackWithBuffer(frameProcessor);
        // Two buffers: the camera fills one while the detector reads the other.
        newCamera.addCallbackBuffer(createPreviewBuffer());
        newCamera.addCallbackBuffer(createPreviewBuffer());
        return newCamera;
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) return null;
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        // Closeness is the sum of the width and height gaps, and a tie keeps the earlier size. For
        // a request of 1024x768, 1280x720 scores 256 + 48 = 304 and beats 800x600, which scores
        // 224 + 168 = 392.
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] nearestFpsRange(List<int[]> ranges) {
        if (ranges == null) return null;
        // Ranges are in frames per second times 1000.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        // Both ends of a range are measured from the wanted rate, so at 30 fps [30000, 30000]
        // scores 0 and beats [15000, 30000], which scores 15000; a tie keeps the earlier range.
        for (int[] range : ranges) {
            int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Turns the preview upright for the screen's current rotation and keeps the angle the frames
     * must be turned by for the detector.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int angle;
        int displayAngle;
        // Front and back cameras turn opposite ways against the display. A back camera mounted at
        // 90 degrees on a screen turned 90 gives angle 0. A front camera at 270 on an unturned
        // screen gives angle 270, display angle 90 and rotation 3.
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // the front preview is mirrored
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Frame.ROTATION_0..ROTATION_270 are 0..3.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    private byte[] createPreviewBuffer() {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        // Widened to long so that width times height times bits cannot overflow int before the
        // division; at NV21's 12 bits per pixel, 1280x720 needs 1,382,400 bytes, plus the one
        // extra allocated.
        long bytes = (long) previewSize.getWidth() * previewSize.getHeight() * bitsPerPixel / 8;
        return new byte[(int) bytes + 1];
    }

    /**
     * Takes the newest preview frame from the camera and passes it to the detector on its own
     * thread; the buffer goes back to the camera when the detector is done with it.
     */
    private class FrameProcessor implements Runnable, Camera.PreviewCallback {
        /**
         * Guards active and pendingFrame, which are shared between the camera callback thread and
         * the processing thread.
         */
        private final Object frameLock = new Object();
        private boolean active = true;
        private byte[] pendingFrame;
        /**
         * Counts frames handed to the detector, not frames from the camera, so dropped frames
         * leave no gaps; timestamps are milliseconds since build.
         */
        private int frameId = 0;
        private final long startMillis = android.os.SystemClock.elapsedRealtime();

        void setActive(boolean active) {
            synchronized (frameLock) {
                this.active = active;
                frameLock.notifyAll();
            }
        }

        void release() {
            detector.release();
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (frameLock) {
                if (pendingFrame != null) {
                    // The detector has not taken the previous frame yet: drop that one.
                    camera.addCallbackBuffer(pendingFrame);
                }
                // Only the newest buffer is kept; the notify wakes run if it is waiting.
                pendingFrame = data;
                frameLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Frame frame;
                synchronized (frameLock) {
                    // Waits until a frame arrives or stop clears active; an interrupt also ends
                    // the thread.
                    while (active && pendingFrame == null) {
                        try {
                            frameLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }
                    data = pendingFrame;
                    pendingFrame = null;
                    // Taking the buffer and clearing pendingFrame under the lock gives this thread
                    // sole use of it; receiveFrame runs after the lock is released, so
                    // onPreviewFrame is never blocked by detection.
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(android.os.SystemClock.elapsedRealtime() - startMillis)
                            .setRotation(rotation)
                            .build();
                }
                try {
                    detector.receiveFrame(frame);
                } catch (Exception e) {
                    Log.e(TAG, "Detector failed on a frame", e);
                } finally {
                    // Not under cameraLock: stop() holds it while waiting for this thread to end.
                    Camera current = camera;
                    // A null camera means stop has already closed it, so the buffer is dropped.
                    if (current != null) {
                        try {
                            current.addCallbackBuffer(data);
                        } catch (RuntimeException e) {
                            Log.d(TAG, "Camera released before the buffer went back");
                        }
                    }
                }
            }
        }
    }
}
