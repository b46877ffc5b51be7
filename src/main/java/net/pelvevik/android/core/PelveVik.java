package net.pelvevik.android.core;

import android.content.Context;

/**
 * Entry point of the SDK: one running instance at a time, created by start and ended by stop.
 */
public final class PelveVik {

    /**
     * Volatile so getInstance sees the latest instance from any thread without a lock; only start
     * is synchronized.
     */
    private static volatile PelveVik instance;

    private volatile Core core;

    private PelveVik(Core core) {
        this.core = core;
    }

    /**
     * @return The running instance, or null when the SDK is not started
     */
    public static PelveVik getInstance() {
        return instance;
    }

    /**
     * Starts the SDK with the given configuration, stopping an instance that runs already. The
     * result is reported through the configuration's StatusCallback; when a module fails to start,
     * the SDK is stopped again.
     */
    public static synchronized void start(Context context, Configuration configuration) {
        if (instance != null) {
            instance.stop();
        }
        // The application context keeps the SDK from holding on to an activity passed in as
        // context.
        PelveVik pelveVik = new PelveVik(new Core(context.getApplicationContext(), configuration));
        // Published before core.start, so a failing start can clear it through stop, which clears
        // instance only while it is this object.
        instance = pelveVik;
        if (!pelveVik.core.start()) {
            pelveVik.stop();
        }
    }

    /**
     * @return The core of the running SDK, or null once it is stopped
     */
    public Core getCore() {
        return core;
    }

    /**
     * Stops the modules, the scheduled work and the background service
     */
    public void stop() {
        // Core is cleared before it is stopped, so calls arriving meanwhile find null and do
        // nothing, and a second stop does nothing.
        Core running = core;
        core = null;
        // An older instance stopped late must not clear the instance a later start created.
        if (instance == this) {
            instance = null;
        }
        if (running != null) {
            running.stop();
        }
    }

    /**
     * Registers a key and value (e.g. a user id) for this device with the server
     */
    public void setAlias(String key, String value) {
        // Local copy, because stop on another thread may set core to null between the check and
        // the call.
        Core running = core;
        if (running != null) {
            running.setAlias(key, value);
        }
    }

    /**
     * @param callback Receives every calculated position from now on; replaces an earlier one
     */
    public void registerPositionCallback(PositionCallback callback) {
        Core running = core;
        if (running != null) {
            running.registerPositionCallback(callback);
        }
    }

    public void deregisterPositionCallback() {
        Core running = core;
        if (running != null) {
            running.registerPositionCallback(null);
        }
    }
}
