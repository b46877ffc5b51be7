package com.zenredor.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import at.intros.api.RestCallback;
import at.intros.api.commons.NetworkUtils;
import at.intros.api.models.Scan;

import com.zenredor.App;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the system's connectivity broadcast and, once a network is available, looks up the badge
 * ids the scanners kept in the app data while offline: a found person is stored as a successful scan,
 * an id nobody has is dropped, and an id the network fails for again stays kept.
 */
public class OfflineScanSender extends BroadcastReceiver {

    private static final String TAG = "OfflineScanSender";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast also comes when the connection drops; then every id stays kept.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        // Iterates a copy because the loop removes ids from the kept list, and a network error
        // adds them back.
        for (final String scanId : new ArrayList<>(App.data.getScannedOfflineBadgeIds())) {
            // Taken out while its request runs, so a further broadcast doesn't send it again.
            App.data.removeScannedBadgeId(scanId);
            // Container id and user id are sent as decimal strings.
            RetrofitApiWrapper.getInstance().postScanIds(App.data.getContainer().getId() + "", App.getCurrentUserId() + "", scanId,
                    new RestCallback<List<Scan>>() {
                        @Override
                        public void onSuccess(List<Scan> response) {
                            for (Scan scan : response) {
                                // One successful scan per returned entry, stored under the scanned
                                // id. An empty response stores nothing and the id stays dropped.
                                App.data.addSuccessfulScan(new Scan(scanId, scan.getName(), scan.getThingId()));
                            }
                        }

                        @Override
                        public void onError(int responseCode, String errorBody) {
                            // A server error drops the id for good; only a network failure keeps
                            // it.
                            Log.e(TAG, "onError " + errorBody);
                        }

                        @Override
                        public void onNetworkError(Throwable error) {
                            // Kept again, so the next connectivity broadcast retries it.
                            App.data.addScannedBadgeId(scanId);
                        }
                    });
        }
    }
}
