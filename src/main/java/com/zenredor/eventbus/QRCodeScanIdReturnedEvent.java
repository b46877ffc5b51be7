/*
 * Event object pairing a scanned id string with an int container id. Both are set once in the
 * constructor and read through getters.
 */
package com.zenredor.eventbus;

public class QRCodeScanIdReturnedEvent {
    private String scanId;
    private int containerId;

    public QRCodeScanIdReturnedEvent(String scanId, int containerId) {
        this.scanId = scanId;
        this.containerId = containerId;
    }

    public String getScanId() {
        return scanId;
    }

    public int getContainerId() {
        return containerId;
    }
}
