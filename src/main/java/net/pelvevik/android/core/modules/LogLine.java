/*
 * Text log entry carrying a timestamp and a sequence number; the sequence number is exposed
 * through Sequenced and all three fields can be reset by setters.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.Sequenced;
import net.pelvevik.android.core.events.EventTask;

public final class LogLine implements Sequenced {
	private String log;
	private long timestamp;	
	private int sequenceNumber;	
	
	public LogLine(String log, long timestamp, int sequenceNumber) {
		this.log = log;
		this.timestamp = timestamp;
		this.sequenceNumber = sequenceNumber;
	}

	public String getLog() {
		return log;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int getSequenceNumber() {
		return sequenceNumber;
	}
	
	public void setLog(String log) {
		this.log = log;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	@Override
	public String toString() {
		// Prints the timestamp first, then the text, then the sequence number. The first separator
		// comes from BeaconLastSeen.decode and the second from EventTask.decode, the same pairing
		// Step uses for its timestamps.
		return timestamp + BeaconLastSeen.decode("") + log + EventTask.decode("") + sequenceNumber;
	}

}
