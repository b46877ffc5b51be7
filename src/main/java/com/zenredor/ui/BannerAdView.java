/*
 * Shows one banner ad image that App.data picks for an AdLocation, and turns a tap into navigation
 * chosen by the ad's link type plus a click log through BannerAdsEndpoint. An ad is fetched when
 * the view is attached to a window and again whenever setLocation is called. If no ad is
 * available, the view collapses itself. The ad on screen is kept in currentAd, which the click
 * handler reads.
 */
package com.zenredor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.intros.api.models.AdLocation;
import at.intros.api.models.BannerAdInfo;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.networking.BannerAdsEndpoint;

public class BannerAdView extends RelativeLayout implements View.OnClickListener {

    /**
     * These are compared with the ad's link type ignoring case, so "URL" also counts as a web
     * link.
     */
    private final static String LINK_TYPE_THING   = "thing";
    private final static String LINK_TYPE_SESSION = "session";
    private final static String LINK_TYPE_WEB     = "url";

    private BannerAdInfo currentAd;
    private ImageView    bannerImage;
    private View         closeButton;
    private AdLocation   location;

    public BannerAdView(Context context) {
        this(context, null);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set before init so that any ad fetched before setLocation uses LISTS.
        this.location = AdLocation.LISTS;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.item_banner_ad, this);
        bindView(this);
        this.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, including re-attaching when a list recycles the view, so each
        // attach moves on to the next ad.
        showNextAd();
    }

    public void showNextAd() {
        BannerAdInfo nextContainerAd = App.data.getNextContainerAd(this.location);
        // With no ad the view hides. A non-null ad only updates currentAd and the image; it does
        // not change visibility or size.
        if (nextContainerAd == null) {
            hide();
        } else {
            this.currentAd = nextContainerAd;
            GlideUtils.loadImage(this.bannerImage, this.currentAd.getUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }
    }

    public void hide() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Params are null until the view is added to a parent, and then only the visibility
        // changes.
        if (layoutParams != null) {
            layoutParams.height = 0;
            layoutParams.width = 0;
            setLayoutParams(layoutParams);
        }
        setVisibility(GONE);
    }

    public void onCloseClicked() {
        hide();
    }

    @Override
    public void onClick(View view) {
        // A tap is logged for every link type, even one that matches none of the three branches,
        // with the location's enum constant name such as LISTS.
        if (isThingLink()) {
            // A thing link must hold a decimal profile id; otherwise Long.parseLong throws
            // NumberFormatException.
            MainFragmentActivity.showNewProfileScreenFromBottom(Long.parseLong(currentAd.getLink()));
        } else if (isSessionLink()) {
            MainFragmentActivity.showSession(this.currentAd.getLink());
        } else if (isWebLink()) {
            final String link = this.currentAd.getLink();
            MainFragmentActivity.openWebPage(link, currentAd.getName(), "AD_CLICK", false);
        }

        // Log the click
        BannerAdsEndpoint.logAdClick(this.currentAd.getId(), this.currentAd.getContentType(), this.location.name());
    }

    private boolean isThingLink() {
        if (this.currentAd == null) return false;
        return LINK_TYPE_THING.equalsIgnoreCase(this.currentAd.getLinkType());
    }

    private boolean isSessionLink() {
        if (this.currentAd == null) return false;
        return LINK_TYPE_SESSION.equalsIgnoreCase(this.currentAd.getLinkType());
    }

    private boolean isWebLink() {
        if (this.currentAd == null) return false;
        return LINK_TYPE_WEB.equalsIgnoreCase(this.currentAd.getLinkType());
    }

    public void setLocation(AdLocation location) {
        this.location = location;
        showNextAd();
    }

    protected void bindView(View view) {
        this.bannerImage = view.findViewById(R.id.banner_image);
        this.closeButton = view.findViewById(R.id.close_banner_button);
        // The close button only hides the banner and logs nothing. Its own listener takes the tap,
        // so onClick does not run for it.
        this.closeButton.setOnClickListener(view1 -> onCloseClicked());
    }
}
