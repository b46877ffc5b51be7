/*
 * Wraps the native positioning engine. Observations from known beacons and step headings are
 * pushed into it, and calculatePosition advances it to the current time and reads back x, y and a
 * surface id into a Position. The beacon map links observed ids to the per-beacon data the native
 * side needs. One native handle is created in the constructor and freed by release.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

final class PositionCalculator {

    private static final double DEFAULT_TX_POWER = -40.0;

    private final Map beaconsByRfid = new HashMap<String, net.pelvevik.android.core.modules.Beacon>();
    private final CWrapper nativeWrapper;
    private final TimeHandler timeHandler;
    private int sequenceNumber = 0;

    public Position calculatePosition() {
        // The shared clock's time is both the target of the native update and the Position's
        // timestamp.
        long sysObsTime = timeHandler.getCurrentTime();

        final long start = SystemClock.elapsedRealtime();

        // start and end bracket only this update call; their difference in elapsed milliseconds
        // goes into the Position.
        nativeWrapper.d(nativeWrapper.getHandle(), sysObsTime);
        final long end = SystemClock.elapsedRealtime();
        final String floorId = nativeWrapper.h(nativeWrapper.getHandle());
        // A surface id equal to the decoded constant, compared ignoring case, yields null and
        // leaves the sequence number unchanged.
        if (! DataRecorder.decode("").equalsIgnoreCase(floorId)) {
            Position position = new Position(sysObsTime,
                    nativeWrapper.e(nativeWrapper.getHandle()),
                    nativeWrapper.f(nativeWrapper.getHandle()),
                    floorId, end - start, sequenceNumber, BuildConfig.decode(""));

            incrementSequence();

            return position;
        }

        return null;
    }

    /**
     * Wraps to 0 at Integer.MAX_VALUE instead of overflowing; only produced positions advance it.
     */
    private void incrementSequence() {
        if (sequenceNumber == Integer.MAX_VALUE) {
            sequenceNumber = 0;
        } else {
            sequenceNumber++;
        }
    }

    public void setBeacons(Beacons beacons) {
        // Replaces the whole set. If two beacons share an rfid, the later one in the list wins.
        this.beaconsByRfid.clear();
        for (net.pelvevik.android.core.modules.Beacon beacon : beacons
                .getBeaconList()) {
            beaconsByRfid.put(beacon.getRfid(), beacon);
        }
    }

    public PositionCalculator(TimeHandler timeHandler, Double startingTx)
            throws NativeInitException {
        this.timeHandler = timeHandler;

        // A missing starting Tx falls back to -40.0.
        double tx = (startingTx == null) ? DEFAULT_TX_POWER : startingTx.doubleValue();

        // Loads the native library and creates the handle; a failed creation throws
        // NativeInitException out of this constructor.
        nativeWrapper = new CWrapper(tx);
    }

    public boolean processObservation(BluetoothObservation observation) {
        net.pelvevik.android.core.modules.Beacon beaconData =
                (net.pelvevik.android.core.modules.Beacon) beaconsByRfid.get(observation
                .getObservedId());
        // Observations of beacons not in the configured list are dropped. The true return is what
        // lets DataRecorder schedule a calculation.
        if (beaconData != null) {
            nativeWrapper.b(nativeWrapper.getHandle(),
                    beaconData.getEncryptedString(), beaconData.getPreEncryptedValueLength(),
                    observation.getObservationTimestamp(), observation.getRssi());
            return true;
        }

        return false;
    }

    public void processStep(Step step) {
        // Steps without a heading are skipped.
        if (step.getHeading() != null) {
            nativeWrapper.c(nativeWrapper.getHandle(), step.getObservationTimestamp(),
                    step.getHeading());
        }
    }

    public void release() {
        nativeWrapper.g(nativeWrapper.getHandle());
    }
}
