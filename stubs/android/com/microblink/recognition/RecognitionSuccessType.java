// Local stand-in for the Microblink barcode SDK, which no registry serves: how a recognition ended.
package com.microblink.recognition;

public enum RecognitionSuccessType {
    /**
     * The SDK's enum also has UNSUCCESSFUL, while this one has only SUCCESSFUL.
     */
    SUCCESSFUL
}
