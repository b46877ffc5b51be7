/*
 * Drives step detection. It registers one listener for the game rotation vector and the
 * accelerometer, and that listener feeds samples to a StepCounter on a single worker thread. Each
 * detected step becomes a Step with the shared clock's times and a wrapping count, is handed to
 * DataRecorder, and is announced as a STEP event. restartIfStale re-registers the listener when no
 * step has been seen for more than ten seconds.
 */
package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.stepcounter.StepCounter;

final class StepTracker {

    private static final int MAX_SAMPLES = 100;
    final StepCounter stepCounter;
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final EventManager eventManager;
    /**
     * Latest orientation, written by the listener on the sensor thread and read by queued counter
     * tasks; null until the first reading.
     */
    float[] rotationVector;

    private final SensorManager sensorManager;
    private final DataRecorder recorder;
    /**
     * Created during field initialisation, so one listener instance serves both sensors and can be
     * removed with a single call.
     */
    private final SensorEventListener listener = createListener();
    private long lastStepTime;
    private int stepCount = 0;

    private SensorEventListener createListener() {
        return new SensorListener(this);
    }

    public void registerListeners() {
        // Resetting the step clock on registration gives each fresh registration a full ten
        // seconds before restartIfStale acts.
        lastStepTime = System.currentTimeMillis();
        // 10000 is the sampling period in microseconds, about 100 samples per second.
        sensorManager.registerListener(listener,
                sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), 10000);
        sensorManager.registerListener(listener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 10000);
    }

    public void restartIfStale() {
        // Wall-clock milliseconds since the last step or registration. More than 10000 logs a line
        // and re-registers both sensors.
        if ((System.currentTimeMillis() - lastStepTime) > 10000) {

            recorder.recordLogLine(BuildConfig.decode(""));

            unregisterListeners();
            registerListeners();
        }
    }

    public StepTracker(SensorManager sensorManager, final TimeHandler timeHandler,
            EventManager eventManager, DataRecorder recorder) {
        this.sensorManager = sensorManager;
        this.eventManager = eventManager;
        this.recorder = recorder;

        stepCounter = new StepCounter();
        stepCounter.addOnStepUpdateListener((timestamp, heading) -> {
            // The counter's own timestamp is mapped to observation time, while the received time
            // is the clock's current time.
            long observationTimestamp = timeHandler.getObservationTime(timestamp);
            long receivedTimestamp = timeHandler.getCurrentTime();

            // The step carries the count before it is incremented, so the first step gets 0.
            recorder.recordStep(
                    new Step(observationTimestamp, receivedTimestamp, heading, stepCount));
            lastStepTime = System.currentTimeMillis();

            incrementStepCount();

            eventManager.eventTrigger(EventType.STEP);
        });
    }

    private void incrementStepCount() {
        // Wraps to 0 instead of overflowing to a negative count.
        if (stepCount == Integer.MAX_VALUE) {
            stepCount = 0;
        } else {
            stepCount++;
        }
    }

    public void unregisterListeners() {
        sensorManager.unregisterListener(listener);
    }
}
