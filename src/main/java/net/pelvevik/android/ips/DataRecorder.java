/*
 * Receives Bluetooth observations and steps, optionally stores them raw, and feeds in-order ones
 * to the PositionCalculator, scheduling at most one position calculation per second. Database
 * inserts run on one single-thread executor and calculations on another, so each kind keeps its
 * submission order. A calculated position takes the floor from the surface with the same id and,
 * when that surface asks for geo conversion, a latitude and longitude. It is then optionally
 * stored and always passed to Core.processPosition. Settings switch raw and position storage on or
 * off, and log lines carry a wrapping sequence number.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

public final class DataRecorder {

    /**
     * Calculations run here, off the caller's thread, and the resulting position is handled on
     * this same thread.
     */
    private final ExecutorService processingExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();

    private final Core core;
    private final AppDatabaseWrapper database;
    private final PositionCalculator positioner;
    private final TimeHandler timeHandler;
    /**
     * Replaced as a whole by setSurfaces and read by handlePosition on the processing thread.
     */
    private Map surfacesById = new HashMap<>();
    private boolean sendRawData = true;
    private boolean sendPositionData = true;
    /**
     * Elapsed realtime of the last scheduled calculation. A start value of 0 makes the first
     * eligible event due at once on a device that has been up for more than a second.
     */
    private long lastCalcTime = 0;
    /**
     * Timestamps of the previous observation and step, used to spot items that arrive out of
     * order.
     */
    private long lastObservationTimestamp;
    private long lastStepTimestamp;
    private int sequence;

    public DataRecorder(Core core, PositionCalculator positioner, TimeHandler timeHandler,
            Surfaces initialSurface) {
        this.core = core;
        this.database = core.getAppDatabaseWrapper();
        this.positioner = positioner;
        this.timeHandler = timeHandler;

        // A null initial surface set leaves the map empty until setSurfaces receives one.
        setSurfaces(initialSurface);
    }

    public void recordObservation(BluetoothObservation observation) {
        if (sendRawData) {
            databaseExecutor.submit(() -> database.bluetoothObservationDao().insert(observation));
        }

        // An observation more than 10 below the previous timestamp is only logged and is not used
        // for positioning. For example, previous 5000 and this one 4980 gives a gap of 20, which
        // is skipped. A gap of 10 or less, or a newer timestamp, is processed.
        if (lastObservationTimestamp - observation.getObservationTimestamp() > 10L) {
            String msg = BuildConfig.decode("") + (lastObservationTimestamp - observation.getObservationTimestamp()) + decode("");
            Log.w(BuildConfig.decode(""), msg);
            recordLogLine(msg);
        } else {
            // A calculation is scheduled only when the observation came from a known beacon and at
            // least 1000 ms of elapsed realtime have passed. lastCalcTime is set before
            // submitting, so the next event already sees the throttle.
            if (positioner.processObservation(observation) && isCalcDue()) {
                lastCalcTime = SystemClock.elapsedRealtime();
                processingExecutor.submit(() -> handlePosition(positioner.calculatePosition()));
            }
        }

        // Updated even for skipped observations, so one late item becomes the reference for the
        // next check.
        lastObservationTimestamp = observation.getObservationTimestamp();
    }

    public void applySettings(Settings settings) {
        // A missing (null) setting counts as enabled.
        sendRawData = settings.getSendRawData() == null || settings.getSendRawData();
        sendPositionData = settings.getSendPositionData() == null || settings.getSendPositionData();
    }

    public void recordStep(Step step) {
        if (sendRawData) {
            databaseExecutor.submit(() -> database.stepDao().insert(step));
        }

        // Same ordering rule as for observations: a step more than 10 below the previous step's
        // timestamp is logged and not given to the calculator.
        if (lastStepTimestamp - step.getObservationTimestamp() > 10L) {
            String msg =
                    decode("") + (lastStepTimestamp - step.getObservationTimestamp()) + BuildConfig.decode("");
            Log.w(decode(""), msg);
            recordLogLine(msg);
        } else {
            positioner.processStep(step);
            // Unlike an observation, any in-order step can trigger a calculation, subject only to
            // the one-second throttle.
            if (isCalcDue()) {
                lastCalcTime = SystemClock.elapsedRealtime();
                processingExecutor.submit(() -> handlePosition(positioner.calculatePosition()));
            }
        }

        lastStepTimestamp = step.getObservationTimestamp();
    }

    private void handlePosition(Position position) {
        if (position != null) {
            // A position whose surface id is unknown keeps its values and is still stored and
            // forwarded.
            Surface surface = (Surface) surfacesById.get(position.getSurfaceId());

            if (surface != null) {
                if (surface.getFloor() != null) {
                    position.setFloor(surface.getFloor());
                }
                if (surface.isGeoConversion()) {
                    double[] latLng = convertToLatLng(position, surface);
                    position.setLat(latLng[0]);
                    position.setLng(latLng[1]);
                }
            }

            if (sendPositionData) {
                databaseExecutor.submit(() -> database.positionDao().insert(position));
            }
            core.processPosition(position);
        }
    }

    /**
     * Linear mapping from surface coordinates: lat = y / yCorrectionScale / latScale + originLat,
     * and lng likewise from x. For example, y = 10, yCorrectionScale = 2, latScale = 100000 and
     * originLat = 59.9 give 59.90005.
     */
    private double[] convertToLatLng(Position position, Surface surface) {
        return new double[] {
                (position.getY() / surface.getYCorrectionScale()) / surface.getLatScale()
                        + surface.getOriginLat(),
                (position.getX() / surface.getXCorrectionScale()) / surface.getLngScale()
                        + surface.getOriginLng()
        };
    }

    /**
     * Wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative number.
     */
    private void incrementSequence() {
        if (sequence == Integer.MAX_VALUE) {
            sequence = 0;
        } else {
            sequence++;
        }
    }

    public void recordLogLine(final String msg) {
        // The line takes the sequence value before it is advanced, so the first line gets 0.
        final LogLine logLine = new LogLine(msg, timeHandler.getCurrentTime(), sequence);
        databaseExecutor.submit(() -> database.logLineDao().insert(logLine));
            incrementSequence();
        }

        public void setSurfaces (Surfaces newSurface){
            // A null argument keeps the current surfaces. Otherwise a fresh map is built and the
            // reference swapped, and of two surfaces sharing an id the later one wins.
            if (newSurface != null) {
                surfacesById = new HashMap<>();
                for (Surface surface : newSurface.getSurfaceList()) {
                    surfacesById.put(surface.getSurfaceId(), surface);
                }
            }
        }

        private boolean isCalcDue () {
            // Uses elapsed realtime, which is monotonic, so wall-clock changes do not affect the
            // throttle.
            return SystemClock.elapsedRealtime() - lastCalcTime >= 1000L;
        }

        // XOR-decodes a string, alternating two keys from the last character backwards
        public static String decode(Object obj) {
            String data = (String) obj;
            char[] chars = new char[data.length()];
            // Counting from the end, alternate characters use 0x41 and 0x47, so the key applied to
            // the first character depends on whether the length is odd (0x41) or even (0x47).
            for (int i = chars.length - 1; i >= 0; i--) {
                chars[i] = (char) (data.charAt(i) ^ 0x41);
                if (i - 1 < 0) {
                    break;
                } else {
                    chars[i - 1] = (char) (data.charAt(i - 1) ^ 0x47);
                }
                i--;
            }
            return new String(chars);
        }
    }
