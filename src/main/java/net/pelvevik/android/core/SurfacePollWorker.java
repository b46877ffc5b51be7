/*
 * Runs as a background job that fetches the surface list from the API and saves it. It then passes
 * the list, wrapped in a Surfaces object, to transferConfig and fires a POLL event.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

public final class SurfacePollWorker extends Worker {

    public SurfacePollWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            return Result.failure();
        }
        List<Surface> surfaces = PelveVik.getInstance().getCore().getApi().fetchSurfaces();
        // Only a null list fails the job; an empty list is still saved and passed on.
        if (surfaces == null) {
            return Result.failure();
        }
        pelveVik.getCore().save(surfaces);
        pelveVik.getCore().transferConfig(new Surfaces(surfaces));
        pelveVik.getCore().getEventManager().eventTrigger(EventType.POLL);
        return Result.success();
    }
}
