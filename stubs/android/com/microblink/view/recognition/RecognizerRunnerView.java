// Local stand-in for the Microblink barcode SDK, which no registry serves: the camera view has no camera; presentCode is the device's part, a code in front of the running camera.
package com.microblink.view.recognition;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.recognition.RecognitionSuccessType;
import com.microblink.view.CameraEventsListener;

public class RecognizerRunnerView extends View {

    private RecognizerBundle recognizerBundle;
    private ScanResultListener scanResultListener;
    private CameraEventsListener cameraEventsListener;
    private boolean previewRunning;
    private boolean scanningPaused;

    public RecognizerRunnerView(Context context) {
        super(context);
    }

    public void setRecognizerBundle(RecognizerBundle recognizerBundle) {
        this.recognizerBundle = recognizerBundle;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.scanResultListener = scanResultListener;
    }

    public void setCameraEventsListener(CameraEventsListener cameraEventsListener) {
        this.cameraEventsListener = cameraEventsListener;
    }

    /**
     * Empty here, unlike the SDK's view, which sets up and releases the camera in these lifecycle
     * calls; only resume, pause and destroy change state in this stub.
     */
    public void create() {
    }

    public void start() {
    }

    /** Starts the preview, or reports a missing camera permission. */
    public void resume() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (cameraEventsListener != null) {
                cameraEventsListener.onCameraPermissionDenied();
            }
            return;
        }
        previewRunning = true;
        if (cameraEventsListener != null) {
            cameraEventsListener.onCameraPreviewStarted();
        }
    }

    public void pause() {
        if (previewRunning) {
            previewRunning = false;
            if (cameraEventsListener != null) {
                cameraEventsListener.onCameraPreviewStopped();
            }
        }
    }

    public void stop() {
    }

    public void destroy() {
        recognizerBundle = null;
    }

    public void changeConfiguration(Configuration newConfig) {
    }

    public void resetRecognitionState() {
        if (recognizerBundle != null) {
            recognizerBundle.getRecognizer().reset();
        }
    }

    public void pauseScanning() {
        scanningPaused = true;
    }

    public void resumeScanning(boolean resetState) {
        if (resetState) {
            resetRecognitionState();
        }
        scanningPaused = false;
    }

    /**
     * The device's part: a code in front of the camera. Read only while the preview runs, scanning
     * is not paused and the recognizer has a format on; then scanning pauses and the result
     * listener is told, on the calling thread. Returns whether the code was read.
     */
    public boolean presentCode(String stringData) {
        if (!previewRunning || scanningPaused || recognizerBundle == null || scanResultListener == null
                || !recognizerBundle.getRecognizer().read(stringData)) {
            return false;
        }
        scanningPaused = true;
        scanResultListener.onScanningDone(RecognitionSuccessType.SUCCESSFUL);
        return true;
    }
}
