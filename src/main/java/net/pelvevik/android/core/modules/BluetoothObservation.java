/*
 * One received signal reading: the observed id, its rssi, an observation time and a processing
 * time, plus the sequence number that Sequenced requires. Every field has a setter, so an instance
 * can be refilled after construction.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.Sequenced;
import net.pelvevik.android.core.events.EventTask;

public final class BluetoothObservation implements Sequenced {
    private String observedId;
    private long observationTimestamp;
    private long processTimestamp;
    private int rssi;
    /**
     * Exposed through Sequenced.getSequenceNumber; setSequenceNumber lets it be reassigned after
     * construction.
     */
    private int sequenceNumber;

    public BluetoothObservation(String observedId, long observationTimestamp, long processTimestamp, int rssi, int sequenceNumber) {
        this.observedId = observedId;
        this.observationTimestamp = observationTimestamp;
        this.processTimestamp = processTimestamp;
        this.rssi = rssi;
        this.sequenceNumber = sequenceNumber;
    }

    public String getObservedId() {
        return observedId;
    }

    public long getObservationTimestamp() {
        return observationTimestamp;
    }

    public long getProcessTimestamp() {
        return processTimestamp;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setObservedId(String observedId) {
        this.observedId = observedId;
    }

    public void setObservationTimestamp(long observationTimestamp) {
        this.observationTimestamp = observationTimestamp;
    }

    public void setProcessTimestamp(long processTimestamp) {
        this.processTimestamp = processTimestamp;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String toString() {
        // The text order differs from the constructor order: rssi comes second here but fourth
        // among the constructor arguments. Anything that splits this string must follow the order
        // id, rssi, observation time, process time, sequence number, with each pair joined by an
        // EventTask.decode separator.
        return observedId + EventTask.decode("") +
                rssi + EventTask.decode("") +
                observationTimestamp + EventTask.decode("") +
                processTimestamp + EventTask.decode("") +
                sequenceNumber;
    }
}
