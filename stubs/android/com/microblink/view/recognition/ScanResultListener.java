// Local stand-in for the Microblink barcode SDK, which no registry serves: told when a recognizer has read a code.
package com.microblink.view.recognition;

import com.microblink.recognition.RecognitionSuccessType;

public interface ScanResultListener {
    void onScanningDone(RecognitionSuccessType recognitionSuccessType);
}
