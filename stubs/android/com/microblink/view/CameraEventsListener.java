// Local stand-in for the Microblink barcode SDK, which no registry serves: camera events of a runner view.
package com.microblink.view;

import android.graphics.Rect;

public interface CameraEventsListener {
    void onCameraPreviewStarted();

    void onCameraPreviewStopped();

    void onAutofocusFailed();

    void onAutofocusStarted(Rect[] areas);

    void onAutofocusStopped(Rect[] areas);

    void onError(Throwable exc);

    void onCameraPermissionDenied();
}
