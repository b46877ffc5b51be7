/*
 * A detected step: observation and processing times, an optional heading, and the sequence number
 * Sequenced requires. heading is a Double, so it may be null, and toString handles that case.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.Sequenced;
import net.pelvevik.android.core.events.EventTask;

public final class Step implements Sequenced {
	private long observationTimestamp;
	private long processTimestamp;
	private Double heading;
	private int sequenceNumber;

	public Step(long observationTimestamp, long processTimestamp, Double heading, int sequenceNumber) {
		this.observationTimestamp = observationTimestamp;
		this.processTimestamp = processTimestamp;
		this.heading = heading;
		this.sequenceNumber = sequenceNumber;
	}

	public long getObservationTimestamp() {
		return observationTimestamp;
	}
	
	public long getProcessTimestamp() {
		return processTimestamp;
	}
	
	public Double getHeading() {
		return heading;
	}

	@Override
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setObservationTimestamp(long observationTimestamp) {
		this.observationTimestamp = observationTimestamp;
	}

	public void setProcessTimestamp(long processTimestamp) {
		this.processTimestamp = processTimestamp;
	}

	public void setHeading(Double heading) {
		this.heading = heading;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public String toString() {
		// The heading and its separator appear only when heading is non-null, so the text has four
		// parts instead of five when it is missing. With heading null the output starts with
		// observationTimestamp, then a BeaconLastSeen.decode separator, processTimestamp, an
		// EventTask.decode separator and the sequence number.
		return (heading == null ? "" : heading + EventTask.decode("")) + observationTimestamp + BeaconLastSeen.decode("") + processTimestamp + EventTask.decode("") + sequenceNumber;
	}

}
