// Local stand-in for the Microblink barcode SDK, which no registry serves: the recognizers a runner view feeds.
package com.microblink.entities.recognizers;

import com.microblink.entities.recognizers.blinkbarcode.barcode.BarcodeRecognizer;

public class RecognizerBundle {

    private final BarcodeRecognizer recognizer;

    public RecognizerBundle(BarcodeRecognizer recognizer) {
        this.recognizer = recognizer;
    }

    public BarcodeRecognizer getRecognizer() {
        return recognizer;
    }
}
