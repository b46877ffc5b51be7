package com.zenredor.eventbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.intros.api.commons.NetworkUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the system's connectivity broadcast and passes it on as a ConnectivityEvent: restored
 * when a network is available, failed otherwise.
 */
public class ConnectionChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast posts, so the same state may be posted twice in a row.
        if (NetworkUtils.isNetworkAvailable(context)) {
            EventBus.getDefault().post(ConnectivityEvent.CONNECTION_RESTORED_EVENT);
        } else {
            EventBus.getDefault().post(ConnectivityEvent.API_CALL_FAILED_EVENT);
        }
    }
}
