/*
 * Runs as a background job that fetches settings from the API, saves them, passes them on as
 * config and then fires a POLL event, in that order.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Settings;

public final class SettingsPollWorker extends Worker {

    public SettingsPollWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            return Result.failure();
        }
        Settings settings = PelveVik.getInstance().getCore().getApi().fetchSettings();
        // A null fetch result ends the job as failed before anything is saved or any event fires.
        if (settings == null) {
            return Result.failure();
        }
        pelveVik.getCore().save(settings);
        pelveVik.getCore().transferConfig(settings);
        pelveVik.getCore().getEventManager().eventTrigger(EventType.POLL);
        return Result.success();
    }
}
