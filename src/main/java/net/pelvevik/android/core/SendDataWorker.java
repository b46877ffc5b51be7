/*
 * Runs as a background WorkManager job that sends observations, stored aliases and monitoring info
 * through the shared Core, in that order. It fails without sending anything when the PelveVik
 * singleton or its core is missing. Otherwise it reports success once the three calls return.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class SendDataWorker extends Worker {

    public SendDataWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            return Result.failure();
        }
        Core pelveVikCore = pelveVik.getCore();
        if (pelveVikCore == null) {
            return Result.failure();
        }
        pelveVikCore.sendObservations();
        pelveVikCore.sendStoredAliases();
        pelveVikCore.sendMonitoringInfo();
        return Result.success();
    }
}
