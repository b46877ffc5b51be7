/*
 * Runs Bluetooth LE scans on a main-looper Handler, either without pause or in an on/off cycle,
 * and passes on each result whose beacon id is wanted. applySettings sets the UUID list and cycle
 * times that later calls read. startScanning and pauseScanning post each other with delays, so the
 * cycle repeats by itself, and stopScanning drops every pending post before ending the scan.
 * handleScanResult turns a wanted result into a tracker update, a recorded BluetoothObservation
 * with a wrapping sequence number, and a BLUETOOTH event.
 */
package net.pelvevik.android.ips;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Settings;

/**
 * Scans for beacons, on and off in the cycle the settings give, and hands each sighting of a
 * beacon with a wanted UUID to the BeaconTracker and the DataRecorder.
 */
final class BleScanner {

    /**
     * Set when scanning failed for good; startScanning does nothing from then on
     */
    boolean scanDisabled;
    /**
     * Null when no BluetoothManager is available; startScanning then returns at once, so scanning
     * never becomes true and stopScan never reads this field.
     */
    final BluetoothAdapter leScanner;

    private final TimeHandler timeHandler;
    private final BeaconTracker beaconTracker;
    private final EventManager eventManager;
    private final DataRecorder recorder;
    private final ScanCallback scanCallback = new BleScanCallback(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<String> beaconUUIDs = Collections.emptyList();
    private long cycleOnTime;
    private long cycleOffTime;
    private boolean scanning;
    private int sequence;

    BleScanner(Context context, TimeHandler timeHandler, BeaconTracker beaconTracker,
               EventManager eventManager, DataRecorder recorder) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.leScanner = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
        this.timeHandler = timeHandler;
        this.beaconTracker = beaconTracker;
        this.eventManager = eventManager;
        this.recorder = recorder;
    }

    /**
     * Takes the beacon UUIDs to keep (all when none are given) and the scan cycle in ms (scans
     * without pause when either time is missing)
     */
    void applySettings(Settings settings) {
        beaconUUIDs = (settings.getBeaconUUIDs() == null)
                ? Collections.<String>emptyList() : settings.getBeaconUUIDs();
        cycleOnTime = (settings.getBluetoothCycleOnTime() == null)
                ? 0 : settings.getBluetoothCycleOnTime();
        cycleOffTime = (settings.getBluetoothCycleOffTime() == null)
                ? 0 : settings.getBluetoothCycleOffTime();
    }

    /**
     * A guard that returns posts nothing, so a cycle whose restart finds Bluetooth off stays
     * stopped until startScanning is called again.
     */
    void startScanning() {
        if (scanDisabled || scanning || leScanner == null || !leScanner.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = leScanner.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        scanner.startScan(null,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback);
        scanning = true;
        // With on 4000 ms and off 1000 ms, the scan runs 4 s, then pauseScanning stops it and
        // posts a restart 1 s later; a 0 for either time leaves it running until stopScanning.
        if (cycleOnTime > 0 && cycleOffTime > 0) {
            handler.postDelayed(this::pauseScanning, cycleOnTime);
        }
    }

    void stopScanning() {
        // Removes both a pending pause and a pending restart, so no timer revives the scan
        // afterwards.
        handler.removeCallbacksAndMessages(null);
        stopScan();
    }

    private void pauseScanning() {
        stopScan();
        handler.postDelayed(this::startScanning, cycleOffTime);
    }

    private void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        // null while Bluetooth is off, and then the scan has ended anyway
        BluetoothLeScanner scanner = leScanner.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private boolean isWanted(String rfid) {
        if (beaconUUIDs.isEmpty()) {
            return true;
        }
        for (String uuid : beaconUUIDs) {
            // Case-insensitive prefix test: "ABCD1234" is kept for the UUID "abcd"; an rfid
            // shorter than a UUID never matches it.
            if (rfid.regionMatches(true, 0, uuid, 0, uuid.length())) {
                return true;
            }
        }
        return false;
    }

    static void handleScanResult(BleScanner scanner, ScanResult result) {
        byte[] payload = result.getScanRecord().getBytes();
        String rfid = BeaconDataParser.parseRfid(payload);
        // Results without a parsable rfid, or with an unwanted one, are dropped before any time is
        // read.
        if (rfid == null || !scanner.isWanted(rfid)) {
            return;
        }
        long now = scanner.timeHandler.getCurrentTime();
        // now is the handling time; observed is derived by timeHandler from the scan's own
        // nanosecond timestamp.
        long observed = scanner.timeHandler.getObservationTime(result.getTimestampNanos());

        scanner.beaconTracker.setCurrentTime(now);
        scanner.beaconTracker.recordBeacon(payload, observed);
        scanner.recorder.recordObservation(
                new BluetoothObservation(rfid, observed, now, result.getRssi(), scanner.sequence));
        scanner.incrementSequence();

        scanner.eventManager.eventTrigger(EventType.BLUETOOTH);
    }

    private void incrementSequence() {
        // Wraps to 0 instead of overflowing to Integer.MIN_VALUE.
        if (sequence == Integer.MAX_VALUE) {
            sequence = 0;
        } else {
            sequence++;
        }
    }
}
