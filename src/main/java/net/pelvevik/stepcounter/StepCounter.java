package net.pelvevik.stepcounter;

import android.hardware.SensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Detects steps from accelerometer samples and gives each step the heading of the device, taken
 * from the (game) rotation vector.
 * <p>
 * A step is counted when the smoothed magnitude of the acceleration rises above gravity by
 * STEP_THRESHOLD after it had fallen back below RESET_THRESHOLD, at least MIN_STEP_INTERVAL_NS
 * after the last step.
 */
public final class StepCounter {

    /**
     * Receives each detected step
     */
    public interface OnStepUpdateListener {
        /**
         * @param timestamp Time of the step's sample, in ns since boot
         * @param heading   Heading of the device in degrees from 0 to 360, or null if unknown
         */
        void onStepUpdate(long timestamp, Double heading);
    }

    /**
     * Hysteresis in m/s^2 above gravity. Each peak has to climb past 1.2 and then fall below 0.2
     * before the next step can count.
     */
    private static final float STEP_THRESHOLD = 1.2f;
    private static final float RESET_THRESHOLD = 0.2f;
    private static final long MIN_STEP_INTERVAL_NS = 250_000_000L;
    /**
     * Weight of a new sample in the smoothed magnitude
     */
    private static final float SMOOTHING = 0.25f;

    /**
     * Listeners can be added while a step is being delivered, and the loop keeps going over the
     * list as it was when the loop began.
     */
    private final List<OnStepUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * These buffers are reused for every heading, so calls to processSample must not overlap.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    /**
     * Starting at gravity makes the excess zero from the first sample on, instead of rising from
     * minus gravity over the first samples.
     */
    private float smoothed = SensorManager.GRAVITY_EARTH;
    private boolean armed = true;
    /**
     * Negative, so that a first step at timestamp 0 already passes the interval check: 0 - (-250
     * ms) >= 250 ms.
     */
    private long lastStepTimestamp = -MIN_STEP_INTERVAL_NS;

    public void addOnStepUpdateListener(OnStepUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * @param timestamp      Time of the sample, in ns since boot
     * @param acceleration   Accelerometer values x, y, z in m/s^2
     * @param rotationVector Latest rotation vector values, or null
     */
    public void processSample(long timestamp, float[] acceleration, float[] rotationVector) {
        float magnitude = (float) Math.sqrt(acceleration[0] * acceleration[0]
                + acceleration[1] * acceleration[1] + acceleration[2] * acceleration[2]);
        // Exponential smoothing. For example, at about 9.81 a sample of 13.81 gives 10.81 (excess
        // 1.0, no step), and a second such sample gives 11.56 (excess 1.75, step).
        smoothed += SMOOTHING * (magnitude - smoothed);
        float excess = smoothed - SensorManager.GRAVITY_EARTH;

        // Between 0.2 and 1.2 the armed state is kept, so one long peak gives only one step.
        if (excess < RESET_THRESHOLD) {
            armed = true;
        } else if (armed && excess > STEP_THRESHOLD
                && timestamp - lastStepTimestamp >= MIN_STEP_INTERVAL_NS) {
            armed = false;
            lastStepTimestamp = timestamp;
            // The heading is computed only when a step is counted. It stays null until a rotation
            // vector has been seen.
            Double heading = (rotationVector == null) ? null : heading(rotationVector);
            for (OnStepUpdateListener listener : listeners) {
                listener.onStepUpdate(timestamp, heading);
            }
        }
    }

    private double heading(float[] rotationVector) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
        SensorManager.getOrientation(rotationMatrix, orientation);
        double degrees = Math.toDegrees(orientation[0]);
        // The azimuth from getOrientation runs from -180 to 180 degrees, so -90 becomes 270.
        return (degrees < 0) ? degrees + 360 : degrees;
    }
}
