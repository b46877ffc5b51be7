/*
 * Wraps a BannerAdView as a list row for an ad location; the row's content comes from the banner,
 * not from bound models.
 */
package com.zenredor.ui;

import at.intros.api.models.AdLocation;
import at.intros.api.models.GenericModel;

public class AdViewHolder extends ViewHolderBase<GenericModel> {

    private BannerAdView bannerAd;

    public AdViewHolder(BannerAdView bannerAd, AdLocation location) {
        super(bannerAd);
        this.bannerAd = bannerAd;
        bannerAd.setLocation(location);
    }

    /**
     * Left empty because the banner loads its own ad through setLocation and on attach.
     */
    @Override
    public void setData(GenericModel model, int position) {

    }

    public void setBackgroundResource(int resource) {
        this.itemView.setBackgroundResource(resource);
    }
}
