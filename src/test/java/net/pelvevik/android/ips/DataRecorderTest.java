/*
 * Sends one Bluetooth observation through DataRecorder and follows the result to both outputs: the
 * position callback registered on Core and the position table in Core's database. The shadow class
 * registered in Config has static fields that the test sets to 400, 250 and hall. The location
 * reaching the callback must carry exactly those pixels, and the stored position must hold them
 * converted to latitude, longitude and the surface's level.
 */
package net.pelvevik.android.ips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.ConfigurationBuilder;
import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowCWrapper.class)
public class DataRecorderTest {

    @Test
    public void positionOnGeoSurfaceGetsLatLngAndReachesTheCallback() throws Exception {
        Core core = new Core(RuntimeEnvironment.getApplication(), new ConfigurationBuilder().build());
        BlockingQueue<Location> received = new LinkedBlockingQueue<>();
        // The callback only adds to a blocking queue, so the test thread can wait for it with a
        // timeout.
        core.registerPositionCallback(received::add);

        PositionCalculator calculator = new PositionCalculator(new TimeHandler(), null);
        calculator.setBeacons(new Beacons(Collections.singletonList(
                new Beacon("beacon-1", "hall", "sealed", 6, "app", BeaconType.IBEACON))));
        // origin 59.91 N 10.75 E, 4 pixels per metre east-west and 5 north-south, level 2
        Surface hall = new Surface("hall", "Hall", 59.91, 10.75, "app", 2, true, 4.0, 5.0,
                null, null, null, null, null, null, null);
        DataRecorder recorder = new DataRecorder(core, calculator, new TimeHandler(),
                new Surfaces(Collections.singletonList(hall)));
        // 100 m east and 50 m north of the origin
        ShadowCWrapper.x = 400;
        ShadowCWrapper.y = 250;
        ShadowCWrapper.surfaceId = "hall";
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));

        recorder.recordObservation(new BluetoothObservation("beacon-1", 5000, 5000, -70, 0));

        // poll returns null after five seconds without a callback, which assertNotNull then
        // reports.
        Location location = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(location);
        assertEquals(400, location.getXPixels(), 0);
        assertEquals(250, location.getYPixels(), 0);

        Position stored = awaitStoredPosition(core);
        // 400 / 4 gives 100 m east and 250 / 5 gives 50 m north, so the expected latitude and
        // longitude are the origin shifted by those distances. The floor is the surface's level 2.
        assertEquals(59.910449, stored.getLat(), 1e-6);
        assertEquals(10.751787, stored.getLng(), 1e-6);
        assertEquals(Integer.valueOf(2), stored.getFloor());
    }

    /**
     * Retries the database query every 20 ms for up to five seconds, since the store can finish
     * after the callback has fired. It fails with no position stored if the table stays empty.
     */
    private static Position awaitStoredPosition(Core core) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        List<Position> stored = core.getAppDatabaseWrapper().positionDao().load(1);
        while (stored.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            stored = core.getAppDatabaseWrapper().positionDao().load(1);
        }
        assertTrue("no position stored", !stored.isEmpty());
        return stored.get(0);
    }
}
