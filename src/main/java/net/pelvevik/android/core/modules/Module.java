package net.pelvevik.android.core.modules;

import android.content.Context;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;

/**
 * A part of the SDK that Core starts, configures and stops.
 */
public interface Module {

    String getName();

    /**
     * Starts the module
     *
     * @return null when the module started, else the reason it could not start
     */
    String start(Context context, TimeHandler timeHandler, Core core);

    void startNavigation();

    void stopNavigation();

    void heartbeat();

    /**
     * Hands new configuration to the module
     *
     * @param config      Beacons, Settings or Surfaces
     * @param applyChange true to apply the change to what is running now
     */
    void transferConfig(Transferable config, boolean applyChange);

    void stop();

    MonitoringInfo getMonitoringInfo();

    /**
     * Sends the monitoring data the module has collected
     */
    void flushData();
}
