package com.zenredor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import at.intros.api.RestCallback;
import at.intros.api.exception.NoInternetException;
import at.intros.api.models.ConfigResult;

import com.zenredor.activities.BaseActivityNew;
import com.zenredor.activities.NewLoginActivity;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.eventbus.ObsoleteTokenEvent;
import com.zenredor.eventbus.TranslationsLoadedEvent;
import com.zenredor.networking.FileDownloadingEndpoint;
import com.zenredor.networking.MainEndpoints;
import com.zenredor.sso.SSOActivity;
import com.zenredor.sso.SSOLoginPassActivity;
import com.zenredor.util.Constants;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The launcher, also opened by a tapped notification (BUNDLE_DEEPLINK_TYPE, BUNDLE_ID). It loads
 * the app configuration and the translations, then goes to the main screen when an access token is
 * stored, or else to the sign-in screen the configuration asks for. The intent's extras and data
 * are passed on. A shared event's link (Branch) names the event the main screen opens.
 */
public class DeeplinkingHandlerActivity extends BaseActivityNew implements Branch.BranchReferralInitListener {

    private boolean started;
    /**
     * The config call found no network.
     */
    private boolean offline;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showProgress();
        loadConfig();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Branch.sessionBuilder(this).withCallback(this).withData(getIntent().getData()).init();
    }

    /**
     * The shared event's id comes as "CommunityProfile" in the link's data.
     */
    @Override
    public void onInitFinished(JSONObject referringParams, BranchError error) {
        if (referringParams != null && referringParams.has("CommunityProfile")) {
            App.getInstance().firstCommunityToOpen = referringParams.optInt("CommunityProfile");
        }
    }

    @Override
    protected void bindView() {
    }

    /**
     * What the server sends is merged in and kept for starts without network; the app's own
     * resource settings win over it.
     */
    private void loadConfig() {
        if (Properties.hasStoredProperties()) {
            mergeSettings(Properties.loadStoredProperties());
        } else {
            Properties.getInstance().readSettingsfromXML(this);
        }

        RetrofitApiWrapper.getInstance().getAppConfig(new RestCallback<ConfigResult>() {
            @Override
            public void onSuccess(ConfigResult result) {
                mergeSettings(Properties.createProperties(result.getApplication()));
                Properties.saveProperties();
                FileDownloadingEndpoint.downloadTranslations();
            }

            @Override
            public void onError(int code, String message) {
                onConfigFailed();
            }

            @Override
            public void onNetworkError(Throwable t) {
                offline = t instanceof NoInternetException;
                onConfigFailed();
            }
        });
    }

    /**
     * Merges the settings in; the app's resources win over them again (a fresh copy from the
     * config call holds their defaults).
     */
    private void mergeSettings(Properties properties) {
        try {
            Properties.getInstance().mergeProperties(properties);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Properties.getInstance().readSettingsfromXML(this);
    }

    /**
     * Without a configuration from an earlier start there is nothing to go on.
     */
    private void onConfigFailed() {
        if (Properties.hasStoredProperties()) {
            FileDownloadingEndpoint.downloadTranslations();
        } else {
            hideProgress();
            showAndLogError(App.data.getTranslation().errorConnectionAlertText);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTranslationsLoaded(TranslationsLoadedEvent event) {
        if (started) {
            return;
        }
        started = true;
        if (App.getInstance().getSharedPrefs().contains(Constants.ACCESS_TOKEN)) {
            if (offline) {
                startOffline();
            } else {
                MainEndpoints.loadMainData();
            }
        } else {
            startNext(new Intent(this, getSignInScreen()));
        }
    }

    /**
     * No network: a known user goes on to the main screen with what the app holds, as the SSO
     * screens' offline login does; without one there is nothing to show but the connection error.
     */
    private void startOffline() {
        hideProgress();
        if (App.getInstance().hasUser()) {
            startNext(new Intent(this, MainFragmentActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            showAndLogError(App.data.getTranslation().errorConnectionAlertText);
        }
    }

    /**
     * With SSO on: the web sign-in for SAML or when the identity provider has a page of its own,
     * else the SSO user name and password form. Without SSO: the badge / email sign-in.
     */
    private Class<?> getSignInScreen() {
        Properties properties = Properties.getInstance();
        if (properties.getIsSSOEnabled()) {
            if (TextUtils.equals(properties.getSsoProtocol(), "saml") || !TextUtils.isEmpty(properties.sso_idp_issuer)) {
                return SSOActivity.class;
            }
            return SSOLoginPassActivity.class;
        }
        return NewLoginActivity.class;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContainerChanged(ContainerChangedEvent event) {
        EventBus.getDefault().unregister(this);
        startNext(new Intent(this, MainFragmentActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * The stored token is no longer accepted: it is dropped and the user signs in again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onObsoleteToken(ObsoleteTokenEvent event) {
        App.getInstance().getSharedPrefs().edit().remove(Constants.ACCESS_TOKEN).commit();
        App.data.setUser(null);
        startNext(new Intent(this, getSignInScreen()));
    }

    private void startNext(Intent intent) {
        intent.putExtras(getIntent()).setData(getIntent().getData());
        startActivity(intent);
        finish();
    }
}
