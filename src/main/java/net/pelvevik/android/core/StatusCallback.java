package net.pelvevik.android.core;

import androidx.annotation.NonNull;

/**
 * Tells the host app whether PelveVik.start brought up every module.
 */
public interface StatusCallback {

    /**
     * Called once every module's start returned no failure reason.
     */
    void onStartUpSuccess();

    /**
     * @param status The reason the start failed
     */
    void onStartUpFailure(@NonNull String status);
}
