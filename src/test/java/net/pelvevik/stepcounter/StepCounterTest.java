/*
 * Robolectric tests that feed StepCounter synthetic accelerometer samples at 100 Hz, all with one
 * fixed east-facing orientation, and record the timestamp and heading of each step callback. One
 * test checks that a 1.8 Hz vertical bounce gives evenly spaced steps at 90 degrees. The other
 * checks that small alternating jitter gives none.
 */
package net.pelvevik.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StepCounterTest {

    private static final float GRAVITY = 9.81f;
    /**
     * Ten milliseconds in nanoseconds, so the sample index times this is the timestamp, at 100
     * samples a second.
     */
    private static final long SAMPLE_NS = 10_000_000L;

    // game rotation vector (x, y, z, w) of a phone lying flat, turned to a heading of 90 degrees
    private static final float[] FACING_EAST =
            {0f, 0f, (float) -Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4)};

    private final StepCounter stepCounter = new StepCounter();
    private final List<Double> headings = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();

    {
        // The listener is added in an instance initializer. JUnit 4 builds a new test instance for
        // each test method, so every test starts with a new counter and empty lists.
        stepCounter.addOnStepUpdateListener((timestamp, heading) -> {
            times.add(timestamp);
            headings.add(heading);
        });
    }

    @Test
    public void walkGivesOneStepPerStrideWithTheHeading() {
        // three seconds at 100 Hz of vertical bounce at 1.8 strides a second
        for (int i = 0; i < 300; i++) {
            double t = i * SAMPLE_NS / 1e9;
            float z = GRAVITY + (float) (3 * Math.sin(2 * Math.PI * 1.8 * t));
            stepCounter.processSample(i * SAMPLE_NS, new float[]{0.1f, 0.2f, z}, FACING_EAST);
        }

        // Three hundred samples cover 0 to 2.99 s of walking. This is the number of step callbacks
        // the test requires over that time.
        assertEquals(6, times.size());
        for (int i = 1; i < times.size(); i++) {
            // Consecutive steps must be one stride period apart, 1e9 / 1.8 ≈ 555.6 ms, give or
            // take 50 ms.
            assertEquals(1e9 / 1.8, times.get(i) - times.get(i - 1), 0.05e9);
        }
        for (Double heading : headings) {
            assertEquals(90, heading, 0.5);
        }
    }

    @Test
    public void standingStillGivesNoStep() {
        for (int i = 0; i < 300; i++) {
            // The jitter is ±0.3 m/s² and flips sign on every sample. That is a tenth of the 3
            // m/s² bounce in the walking test, so it should stay below the step detection.
            float jitter = (i % 2 == 0) ? 0.3f : -0.3f;
            stepCounter.processSample(i * SAMPLE_NS, new float[]{0f, 0f, GRAVITY + jitter}, FACING_EAST);
        }

        assertTrue(times.isEmpty());
    }
}
