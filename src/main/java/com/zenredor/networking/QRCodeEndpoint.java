package com.zenredor.networking;

import at.intros.api.RestCallback;
import at.intros.api.models.newlogin.BodyResponseQRCodeScanId;

import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.QRCodeScanIdReturnedEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import org.greenrobot.eventbus.EventBus;

/**
 * Fetches the user's own scan id in an event (the code others scan to connect with them) and
 * posts it as a QRCodeScanIdReturnedEvent for that event's id.
 */
public class QRCodeEndpoint {

    /**
     * This tag marks failures of this call among all ApiCallFailedEvents.
     */
    public static final String TAG_GET_QR_CODE_SCAN_ID = "TAG_GET_QR_CODE_SCAN_ID";

    private static QRCodeEndpoint instance;

    public static QRCodeEndpoint getInstance() {
        if (instance == null) {
            // The instance is made on the first call and then reused.
            instance = new QRCodeEndpoint();
        }
        return instance;
    }

    /**
     * Nothing is returned. Subscribers get either the scan id with this containerId or a failure
     * event. The failure event carries no containerId, so concurrent requests cannot be told
     * apart.
     */
    public void getQRCodeScanId(final int containerId) {
        RetrofitApiWrapper.getInstance().getQRCodeScanId(containerId, new RestCallback<BodyResponseQRCodeScanId>() {
            @Override
            public void onSuccess(BodyResponseQRCodeScanId response) {
                // A reply without an id is treated like a failed call.
                if (response == null || response.getScanId() == null) {
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_QR_CODE_SCAN_ID));
                    return;
                }
                EventBus.getDefault().post(new QRCodeScanIdReturnedEvent(response.getScanId(), containerId));
            }

            @Override
            public void onError(int code, String message) {
                // The HTTP code and message are dropped, so every failure looks the same to
                // subscribers.
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_QR_CODE_SCAN_ID));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_QR_CODE_SCAN_ID));
            }
        });
    }
}
