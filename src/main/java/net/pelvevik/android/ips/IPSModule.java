/*
 * A Core module that builds the indoor-positioning pipeline on start: a native-backed
 * PositionCalculator, a DataRecorder that feeds it, a BeaconTracker, a BLE scanner, a step tracker
 * on the sensor service, and two event tasks. Beacons, Settings and Surfaces that arrive through
 * transferConfig are cached, so configuration received before start is applied when start runs.
 * Later changes are pushed to the live components. stop tears down scanning, sensors and the
 * native handle, while the recorder and beacon tracker stay, so monitoring and flushData keep
 * reporting their last data.
 */
package net.pelvevik.android.ips;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surfaces;
import net.pelvevik.android.core.modules.Transferable;

public final class IPSModule implements Module {

    final ExecutorService executor = Executors.newSingleThreadExecutor();
    StepTracker stepTracker;
    Core core;
    private BleScanner scanner;
    private DataRecorder recorder;
    private PositionCalculator positionCalculator;
    private BeaconTracker beaconTracker;
    private Beacons beacons;
    private Settings settings;
    private Surfaces surfaces;

    @Override
    public String getName() {
        return BuildConfig.decode("");
    }

    @Override
    public String start(Context context, TimeHandler timeHandler, Core core) {

        this.core = core;

        // Clears any previous run first, so calling start twice does not leave a second scanner,
        // sensor listener or native handle alive.
        stop();

        // The calculator is built first because the recorder needs it. A null starting Tx, as when
        // no settings have arrived, falls back to the calculator's default.
        try {
            positionCalculator = new PositionCalculator(timeHandler,
                    (settings == null) ? null : settings.getStartingTx());
        } catch (NativeInitException e) {
            Log.e(BuildConfig.decode(""), BuildConfig.decode(""));
            // A non-null return reports failure, and nothing further is created. The success path
            // ends by returning null.
            return BuildConfig.decode("");
        }

        recorder = new DataRecorder(core, positionCalculator, timeHandler, surfaces);
        beaconTracker = new BeaconTracker(timeHandler);

        // Beacons received before start are applied now; without them, no observation reaches the
        // native code.
        if (beacons != null) {
            positionCalculator.setBeacons(beacons);
        }

        recorder.recordLogLine(BuildConfig.decode(""));

        scanner = new BleScanner(context, timeHandler, beaconTracker, core.getEventManager(), recorder);
        // Settings reach the scanner before scanning begins, so the first scan already uses them.
        if (settings != null) {
            scanner.applySettings(settings);
        }
        scanner.startScanning();

        stepTracker = new StepTracker(
                (SensorManager) context.getSystemService(BuildConfig.decode("")), timeHandler,
                core.getEventManager(), recorder);
        stepTracker.registerListeners();

        addEventTasks();

        return null;
    }

    @Override
    public void startNavigation() {
    }

    @Override
    public void stopNavigation() {
    }

    @Override
    public void heartbeat() {
    }

    /**
     * Unknown config types are ignored. Each known type is cached even when the matching component
     * does not exist yet.
     */
    @Override
    public void transferConfig(Transferable config, boolean applyChange) {
        if (config instanceof Beacons) {
            beacons = (Beacons) config;
            if (positionCalculator != null) {
                positionCalculator.setBeacons(beacons);
            }
        } else if (config instanceof Settings) {
            settings = (Settings) config;
            if (scanner != null) {
                scanner.applySettings(settings);
                // With applyChange, scanning restarts so new scan settings take effect at once;
                // otherwise they wait until scanning is next started.
                if (applyChange) {
                    scanner.stopScanning();
                    scanner.startScanning();
                }
            }
            if (recorder != null) {
                recorder.applySettings(settings);
            }
        } else if (config instanceof Surfaces) {
            surfaces = (Surfaces) config;
            if (recorder != null) {
                recorder.setSurfaces(surfaces);
            }
        }
    }

    @Override
    public void stop() {

        // The closing log line is written while the recorder still exists, before the other
        // components are released.
        if (recorder != null) {
            recorder.recordLogLine(BuildConfig.decode(""));
        }

        if (scanner != null) {
            scanner.stopScanning();
            scanner = null;
        }

        if (stepTracker != null) {
            stepTracker.unregisterListeners();
            stepTracker = null;
        }

        // The native handle is released and the field nulled, so a later stop or start does not
        // release it again.
        if (positionCalculator != null) {
            positionCalculator.release();
            positionCalculator = null;
        }
    }

    private void addEventTasks() {
        // Both tasks are registered for every event type.
        core.getEventManager().addTask(new EventTask(BuildConfig.decode(""), EventType.all(),
                createDataEventFunction()));
        core.getEventManager().addTask(new EventTask(BuildConfig.decode(""), EventType.all(),
                createConfigFunction()));
    }

    @Override
    public MonitoringInfo getMonitoringInfo() {
        MonitoringInfo info = new MonitoringInfo();

        // Before the first start, the info is returned empty.
        if (beaconTracker != null) {
            info.setBeaconBatteryLevels(beaconTracker.getBatteryLevels());
            info.setBeaconsLastSeen(beaconTracker.getLastSeen());
            info.setLatestBt(beaconTracker.getCurrentTime());
        }
        return info;
    }

    private EventFunction createConfigFunction() {
        return new ConfigEventFunction(this);
    }

    @Override
    public void flushData() {
        // Does nothing until start has set core and created the tracker.
        if (core != null && beaconTracker != null) {
            core.sendBeaconBatteryLevels(beaconTracker.getBatteryLevels());
            core.sendBeaconLastSeen(beaconTracker.getLastSeen());
        }
    }

    private EventFunction createDataEventFunction() {
        return new DataEventFunction(this);
    }
}
