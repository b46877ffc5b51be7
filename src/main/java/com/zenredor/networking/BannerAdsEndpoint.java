/*
 * Sends banner-ad requests for the user's current container through RetrofitApiWrapper. One
 * request fetches the active ads and stores them in App.data under the container id, and the other
 * reports an ad click. Both return false without any request when App.data holds no container.
 * Otherwise they return true once the request is handed to RetrofitApiWrapper, and results arrive
 * later through RestCallback.
 */
package com.zenredor.networking;

import at.intros.api.RestCallback;
import at.intros.api.models.BannerAdInfo;
import at.intros.api.models.MessageReturn;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BannerAdsEndpoint {

    /**
     * Tag carried by ApiCallFailedEvent so subscribers can tell a failed ad fetch from other
     * failed calls.
     */
    public static final String TAG_GET_CONTAINER_ADS_CALL = "TAG_GET_CONTAINER_ADS_CALL";

    /**
     * Loads the currently active BannerAd-Infos for the current container.
     */
    public static boolean getContainerAds() {
        if (App.data.getContainer() == null) {
            return false;
        }

        // Captured before the request so the response is stored under the container that was
        // current when the call started, even if the user switches container before it arrives.
        final int containerId = App.data.getUser().getCurrentContainerId();

        RetrofitApiWrapper.getInstance().getContainerAds(App.data.getUser().getCurrentContainerId(), new RestCallback<List<BannerAdInfo>>() {
            @Override
            public void onSuccess(List<BannerAdInfo> ret) {
                App.data.setContainerAds(containerId, ret);
            }

            // Server errors and network errors post the same tagged failure event and leave the
            // stored ads untouched.
            @Override
            public void onError(int i, String s) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTAINER_ADS_CALL));
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTAINER_ADS_CALL));
            }
        });
        return true;
    }

    /**
     * Logs a Click in the specified Ad
     *
     * @return TRUE if the user is currently within a Event Container, FALSE otherwise
     */
    public static boolean logAdClick(long bannerAdId, String adClickLocation, String targetURL) {
        // stop if the user is not currently within an container
        if (App.data.getContainer() == null) {
            return false;
        }

        // The click is sent without reporting the outcome to callers: success and server errors
        // are ignored, and network errors are only printed.
        RetrofitApiWrapper.getInstance().postBannerAdClick(App.data.getUser().getCurrentContainerId(), bannerAdId, App.getCurrentUserId(),
                adClickLocation, targetURL,
                new RestCallback<MessageReturn>() {
                    @Override
                    public void onSuccess(MessageReturn ret) {
                    }

                    @Override
                    public void onError(int i, String s) {
                    }

                    @Override
                    public void onNetworkError(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        return true;
    }

}
