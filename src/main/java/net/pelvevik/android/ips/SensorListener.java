/*
 * Sensor callback for a StepTracker. Each game rotation vector reading is stored on the tracker,
 * and each accelerometer reading is queued for the step counter on the tracker's single-thread
 * executor, with its timestamp and a copy of its values. Each kind fires its own event on the
 * tracker's event manager.
 */
package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import net.pelvevik.android.core.events.EventType;

final class SensorListener implements SensorEventListener {
    final StepTracker stepTracker;

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event != null) {
            if (event.sensor != null) {
                final int type = event.sensor.getType();
                if (type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                    // Cloned so the stored orientation cannot change with the event's array; the
                    // field always holds the most recent reading.
                    stepTracker.rotationVector = event.values.clone();
                    stepTracker.eventManager.eventTrigger(EventType.ROTATION_VECTOR);
                } else if (type == Sensor.TYPE_ACCELEROMETER) {

                    // Accelerometer samples are dropped until the first rotation vector has
                    // arrived, because the counter is given the orientation with each sample.
                    if (stepTracker.rotationVector == null) {
                        return;
                    }
                    // the platform reuses the event, so its values are copied before the executor runs
                    final long timestamp = event.timestamp;
                    final float[] values = event.values.clone();
                    // rotationVector is read when the task runs, not when it is queued, so a
                    // sample may be paired with a newer orientation.
                    stepTracker.executor.submit(
                            () -> stepTracker.stepCounter.processSample(timestamp, values,
                                    stepTracker.rotationVector));
                    stepTracker.eventManager.eventTrigger(EventType.ACCELEROMETER);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    SensorListener(final StepTracker stepTracker) {
        this.stepTracker = stepTracker;
    }
}
