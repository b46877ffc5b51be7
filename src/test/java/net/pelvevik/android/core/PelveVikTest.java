/*
 * Checks how SDK start-up treats a module whose start reports a problem. This module's start
 * returns the status text no sensors, which the test expects to reach the status callback's
 * failure method exactly once, while any success call fails the test. Afterwards the module must
 * have been stopped and PelveVik.getInstance must return null, so the failed start leaves no
 * instance behind.
 */
package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Transferable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PelveVikTest {

    @Test
    public void moduleThatCannotStartIsReportedAndTheSdkStops() {
        FailingModule module = new FailingModule();
        List<String> failures = new ArrayList<>();
        // The builder wires in the callback and the single module; the failures list collects
        // every status passed to onStartUpFailure.
        Configuration configuration = new ConfigurationBuilder()
                .withStatusCallback(new StatusCallback() {
                    @Override
                    public void onStartUpSuccess() {
                        fail("started");
                    }

                    @Override
                    public void onStartUpFailure(@NonNull String status) {
                        failures.add(status);
                    }
                })
                .addModule(module)
                .build();

        PelveVik.start(RuntimeEnvironment.getApplication(), configuration);

        // A one-element list shows the failure was reported once, carrying the module's own status
        // text.
        assertEquals(Collections.singletonList("no sensors"), failures);
        assertTrue(module.stopped);
        assertNull(PelveVik.getInstance());
    }

    /**
     * A module whose start always returns the text no sensors and which records whether stop was
     * called; every other callback does nothing.
     */
    private static final class FailingModule implements Module {
        boolean stopped;

        @Override
        public String getName() {
            return "failing";
        }

        @Override
        public String start(Context context, TimeHandler timeHandler, Core core) {
            return "no sensors";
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

        @Override
        public void transferConfig(Transferable config, boolean applyChange) {
        }

        @Override
        public void stop() {
            stopped = true;
        }

        @Override
        public MonitoringInfo getMonitoringInfo() {
            return new MonitoringInfo();
        }

        @Override
        public void flushData() {
        }
    }
}
