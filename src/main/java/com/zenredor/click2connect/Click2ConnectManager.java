/*
 * Keeps one lazily created manager that starts a ConnectSDK session with the given keys and
 * forwards successful connections to the caller's listener. startClick2Connect creates and starts
 * the SDK once per manager. stopClick2connect stops it and drops the shared instance, so the next
 * getInstance call builds a fresh manager.
 */
package com.zenredor.click2connect;

import android.content.Context;

public class Click2ConnectManager {

    private static Click2ConnectManager INSTANCE = null;
    private ConnectSDK connectSDK;

    private Click2ConnectManager() {
    }

    /**
     * The lock is taken only while no instance exists, and the second null check inside it keeps
     * two waiting threads from each creating one.
     */
    public static Click2ConnectManager getInstance() {
        if (INSTANCE == null) {
            synchronized (Click2ConnectManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Click2ConnectManager();
                }
            }
        }
        return INSTANCE;
    }

    public void startClick2Connect(Context context, String publicKey, String privateKey, Click2ConnectListener listener) {
        // A second call on the same manager does nothing, so the first context, keys and listener
        // stay in use.
        if (connectSDK != null) {
            return;
        }

        connectSDK = new ConnectSDK(context, publicKey, privateKey);
        connectSDK.setListener(new ConnectSDK.ConnectListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onConnected(Boolean connected) {
                // Only true results reach the caller; false results and a null listener are
                // ignored.
                if (listener != null && connected) {
                    listener.onConnected(true);
                }
            }

            @Override
            public void onRFSamplesCollected(int samples) {
            }

            @Override
            public void onConnectionsDownloaded(int connections) {

            }

            @Override
            public void onError(Exception e) {

            }
        });

        connectSDK.start();
    }

    public void stopClick2connect() {
        synchronized (Click2ConnectManager.class) {
            if (connectSDK != null) {
                connectSDK.stop();
            }

            INSTANCE = null;
        }
    }
}
