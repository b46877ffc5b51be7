/*
 * Lazily creates one process-wide instance that owns a single-thread scheduled executor, so tasks
 * scheduled through it run one at a time as their delays expire.
 */
package com.zenredor.threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds one scheduled executor for delayed background work; created on first use.
 */
public class ThreadManager {

    private static ThreadManager instance;

    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * This method is synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    private ThreadManager() {
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }
}
