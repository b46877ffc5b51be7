/*
 * Keeps one banner view per ad location and refreshes all of them on a shared timer. The instance
 * is created lazily on the first setBannerView call. Every registration restarts the timer, so the
 * first refresh comes 30 seconds after the latest registration and then every 30 seconds. Each
 * tick runs on the timer's thread and posts showNextAd to each banner's own UI queue.
 */
package com.zenredor.util.ads;

import android.util.Log;

import at.intros.api.models.AdLocation;

import com.zenredor.ui.BannerAdView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdsTimer {


    private static AdsTimer instance;
    private Map<AdLocation, BannerAdView> bannerViewsMap = new HashMap<>();
    private Timer timer;

    private AdsTimer() {

    }

    private static final int AD_REFRESH_INTERVAL = 30_000; //ms

    public static void setBannerView(final AdLocation key, final BannerAdView bannerView) {
        if (instance == null) {
            instance = new AdsTimer();
        }
        // A second view for the same location replaces the first.
        instance.bannerViewsMap.put(key, bannerView);
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer.purge();
        }
        instance.timer = new Timer();
        instance.timer.schedule(new AdReloadingTimer(), AD_REFRESH_INTERVAL, AD_REFRESH_INTERVAL);
    }

    private static class AdReloadingTimer extends TimerTask {

        @Override
        public void run() {
            for (final AdLocation adLocation : instance.bannerViewsMap.keySet()) {
                //get BannerView, post reloading runnable on UI thread
                final BannerAdView bannerAdView = instance.bannerViewsMap.get(adLocation);
                bannerAdView.post(new Runnable() {
                    @Override
                    public void run() {
                        bannerAdView.showNextAd();
                    }
                });
            }

            Log.e("AD TIMER", "OnRun()");

        }
    }

}
