package net.pelvevik.android.core;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.database.SequencedDao;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;
import net.pelvevik.android.core.modules.Transferable;

/**
 * Runs the SDK for PelveVik: owns the clock, the stored preferences, the server API, the event
 * manager and the database, starts the modules, hands them configuration from the server, passes
 * their positions to the host app and uploads what they record.
 */
public final class Core {

    /**
     * ServerApi uploads at most this many items at once
     */
    private static final int UPLOAD_BATCH_SIZE = 500;

    /**
     * Period of the upload and poll work (the shortest WorkManager allows)
     */
    private static final long WORK_PERIOD_MINUTES = 15;

    /**
     * Each worker runs as unique periodic work named after its class; stop cancels it under the
     * same name.
     */
    private static final List<Class<? extends ListenableWorker>> WORKERS = Arrays.asList(
            SendDataWorker.class, SettingsPollWorker.class, SurfacePollWorker.class);

    private final Context context;
    private final Configuration configuration;
    private final TimeHandler timeHandler = new TimeHandler();
    private final PrefsStore prefsStore = new PrefsStore();
    private final EventManager eventManager = new EventManager();
    private final AppDatabaseWrapper appDatabaseWrapper;
    /**
     * One thread, so the first poll and the alias registrations run one at a time, off the
     * caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ServerApi api;
    /**
     * Volatile because the host app sets it and another thread may deliver the positions.
     */
    private volatile PositionCallback positionCallback;
    private boolean workScheduled;
    private boolean serviceStarted;

    public Core(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
        this.appDatabaseWrapper = new AppDatabaseWrapper(context);
    }

    /**
     * Starts the modules, then the server API, the scheduled work and the background service,
     * and polls the configuration once. Reports the result through the StatusCallback.
     *
     * @return false when a module failed to start
     */
    boolean start() {
        // With no callback, start reports nothing.
        StatusCallback statusCallback = configuration.getStatusCallback();
        // Modules start in configuration order. The first one to return a status ends start with
        // false, and the API, the work and the service are then not set up.
        for (Module module : configuration.getModules()) {
            String status = module.start(context, timeHandler, this);
            if (status != null) {
                if (statusCallback != null) {
                    statusCallback.onStartUpFailure(status);
                }
                return false;
            }
        }

        // The device id is made once and kept in the preferences across starts.
        if (prefsStore.getDeviceId(context) == null) {
            prefsStore.setDeviceId(context, UUID.randomUUID().toString());
        }
        // getApi returns null until this line has run.
        api = new ServerApi(context, configuration.getAppKey(), configuration.getToken(),
                configuration.getSecret(), timeHandler, prefsStore);

        scheduleWork();
        startService();
        // The first poll runs on the executor, so start returns without waiting for the network.
        executor.execute(this::poll);

        if (statusCallback != null) {
            statusCallback.onStartUpSuccess();
        }
        return true;
    }

    /**
     * Stops the modules, the scheduled work and the background service
     */
    void stop() {
        for (Module module : configuration.getModules()) {
            module.stop();
        }
        eventManager.removeAllTasks();
        // Cancels only what start set up, so stop after a failed start touches neither WorkManager
        // nor the service.
        if (workScheduled) {
            WorkManager workManager = WorkManager.getInstance(context);
            for (Class<? extends ListenableWorker> worker : WORKERS) {
                workManager.cancelUniqueWork(worker.getName());
            }
        }
        if (serviceStarted) {
            context.stopService(new Intent(context, PositioningService.class));
        }
        // After shutdown the executor rejects new tasks, so setAlias then throws
        // RejectedExecutionException.
        executor.shutdown();
    }

    private void scheduleWork() {
        Constraints online = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        for (Class<? extends ListenableWorker> worker : WORKERS) {
            // KEEP leaves work already queued under that name as it is, so another start does not
            // reset its schedule.
            workManager.enqueueUniquePeriodicWork(worker.getName(), ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(worker, WORK_PERIOD_MINUTES, TimeUnit.MINUTES)
                            .setConstraints(online)
                            .build());
        }
        workScheduled = true;
    }

    private void startService() {
        // No notification text means no foreground service.
        if (configuration.getNotificationText() == null) {
            return;
        }
        Intent intent = new Intent(context, PositioningService.class)
                .putExtra(Intent.EXTRA_TEXT, configuration.getNotificationText())
                .putExtra(PositioningService.EXTRA_ICON, configuration.getNotificationIcon());
        // Started as a foreground service, so PositioningService has to call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(context, intent);
        serviceStarted = true;
    }

    /**
     * Fetches settings, surfaces, beacons and the device status, and hands them to the modules
     */
    private void poll() {
        // A null result leaves that part of the configuration as it was; the rest is still
        // fetched.
        Settings polledSettings = api.fetchSettings();
        if (polledSettings != null) {
            transferConfig(polledSettings);
        }
        List<Surface> polledSurfaces = api.fetchSurfaces();
        if (polledSurfaces != null) {
            transferConfig(new Surfaces(polledSurfaces));
        }
        List<Beacon> beacons = api.fetchBeacons();
        if (beacons != null) {
            transferConfig(new Beacons(beacons));
        }
        StoredStatus status = api.fetchStatus();
        if (status != null) {
            prefsStore.setStatus(context, status);
        }
        // Fires even when every fetch returned null.
        eventManager.eventTrigger(EventType.POLL);
    }

    public ServerApi getApi() {
        return api;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public AppDatabaseWrapper getAppDatabaseWrapper() {
        return appDatabaseWrapper;
    }

    /**
     * Does nothing: Core keeps no copy of the polled settings, transferConfig hands them to the
     * modules
     */
    public void save(Settings settings) {
    }

    /**
     * Does nothing: Core keeps no copy of the polled surfaces, transferConfig hands them to the
     * modules
     */
    public void save(List<Surface> surfaces) {
    }

    /**
     * Hands new beacons, settings or surfaces to every module, to apply at once
     */
    public void transferConfig(Transferable config) {
        for (Module module : configuration.getModules()) {
            module.transferConfig(config, true);
        }
    }

    /**
     * @param callback Receives the positions from now on; null to stop receiving them
     */
    public void registerPositionCallback(PositionCallback callback) {
        positionCallback = callback;
    }

    /**
     * Hands a calculated position to the host app's callback
     */
    public void processPosition(Position position) {
        // Read once into a local, so a concurrent call with null cannot clear it between the check
        // and the call.
        PositionCallback callback = positionCallback;
        if (callback != null) {
            callback.onPosition(new Location(position));
        }
    }

    /**
     * Registers a key and value for this device; when that fails it is stored, and
     * sendStoredAliases tries again
     */
    void setAlias(String key, String value) {
        executor.execute(() -> {
            // A failed registration is stored with the current time, under the prefsStore lock
            // that sendStoredAliases also takes.
            if (!api.registerDevice(key, value)) {
                synchronized (prefsStore) {
                    prefsStore.appendRecord(context, String.valueOf(timeHandler.getCurrentTime()),
                            key + EventTask.decode("") + value);
                }
            }
        });
    }

    /**
     * Registers the stored aliases (see setAlias), and forgets them once all are registered
     */
    public void sendStoredAliases() {
        synchronized (prefsStore) {
            // The lock is held for the whole resend, so setAlias cannot append a record that
            // clearRecords then drops.
            String records = prefsStore.getRecords(context);
            if (records == null || records.isEmpty()) {
                return;
            }
            // each record is: timestamp, key and value, as setAlias and appendRecord join them
            boolean allSent = true;
            for (String record : records.split(Pattern.quote(BeaconLastSeen.decode("")))) {
                // A limit of 3 keeps any separator that occurs inside the value as part of the
                // value.
                String[] parts = record.split(Pattern.quote(EventTask.decode("")), 3);
                // A record without three parts is skipped and does not keep the others from being
                // cleared.
                if (parts.length == 3 && !api.registerDevice(parts[1], parts[2])) {
                    allSent = false;
                }
            }
            // One failed record keeps them all, so the ones already registered are sent again next
            // time.
            if (allSent) {
                prefsStore.clearRecords(context);
            }
        }
    }

    /**
     * Uploads the recorded observations, steps, positions and log lines in batches, deleting
     * each batch once the server took all of it
     */
    public void sendObservations() {
        // Each type is drained in turn; a failure in one does not stop the next.
        send(appDatabaseWrapper.bluetoothObservationDao(), api::uploadBluetoothObservations);
        send(appDatabaseWrapper.stepDao(), api::uploadSteps);
        send(appDatabaseWrapper.positionDao(), api::uploadPositions);
        send(appDatabaseWrapper.logLineDao(), api::sendLogLines);
    }

    private interface Upload<T> {
        /**
         * Only the size of the returned list is used: it must equal the number of items sent.
         */
        List<Integer> send(List<T> items);
    }

    private <T extends Sequenced> void send(SequencedDao<T> dao, Upload<T> upload) {
        List<T> items = dao.load(UPLOAD_BATCH_SIZE);
        // A batch is deleted only when the answer has as many entries as were sent. Any shorter
        // answer stops this type and keeps the batch. With 1200 stored: 500, 500, then 200, and a
        // fourth load comes back empty.
        while (!items.isEmpty() && upload.send(items).size() == items.size()) {
            dao.deleteFirst(items.size());
            items = dao.load(UPLOAD_BATCH_SIZE);
        }
    }

    /**
     * Has each module upload the beacon battery levels and last-seen times it has collected
     */
    public void sendMonitoringInfo() {
        // Each module is expected to hand its data back through sendBeaconBatteryLevels and
        // sendBeaconLastSeen.
        for (Module module : configuration.getModules()) {
            module.flushData();
        }
    }

    public void sendBeaconBatteryLevels(List<BeaconBatteryLevel> levels) {
        api.uploadBeaconBatteryLevels(levels);
    }

    public void sendBeaconLastSeen(List<BeaconLastSeen> lastSeen) {
        api.uploadBeaconLastSeen(lastSeen);
    }
}
