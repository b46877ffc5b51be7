/*
 * Shows the landing screen for single sign-on and sends a user who already has a session straight
 * on to the main screen. onCreate fills the views from translations and Properties, then calls
 * loadData. If a token is held in memory or in shared preferences, loadData asks the server for
 * the current user and, on success, calls MainEndpoints.loadMainData. The move to
 * MainFragmentActivity happens only when onContainerChanged receives a ContainerChangedEvent.
 * Without a token the screen waits for the login button, which opens SSOLoginFragmentDialog.
 */
package com.zenredor.sso;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.intros.api.RestCallback;
import at.intros.api.exception.NoInternetException;
import at.intros.api.models.UserLogged;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.login.SSOLoginFragmentDialog;
import com.zenredor.networking.MainEndpoints;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;

public class SSOActivity extends BaseActivityNew {

    private TextView title;
    private TextView description;
    private Button loginButton;
    private ImageView bannerImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The code below uses title, description, loginButton and bannerImage, so it relies on
        // bindView having filled them by this point.
        setContentView(R.layout.activity_sso_saml);

        FontContainer.setFont(App.latoBold, title, loginButton);
        FontContainer.setFont(App.latoRegular, description);

        title.setText(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginTitle()));

        // If the description translation is empty, the text from the layout is left as it is.
        if (!TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginDescription()))) {
            // Replaces [app_name], adds an inline style to every link, then parses the result as
            // HTML.
            description.setText(UIUtils.fromHtml(addLinkColorToHtml(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginDescription()).replace("[app_name]", Properties.getInstance().APP_NAME))));
            description.setLinkTextColor(Properties.getInstance().getGlobalColor());
            // Must run after setText because it rebuilds the spans from the text the view now
            // holds.
            removeUrlSpansAndAddClicks(description);
            // Without LinkMovementMethod the ClickableSpans added above would not react to taps.
            description.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The IdP name is capitalised before it replaces the [idp_name] placeholder.
        loginButton.setText(App.data.getTranslation().loginSSOButton.replace("[idp_name]", capitalizeWord(Properties.getInstance().getSsoIdpName())));

        UIUtils.setBackgroundDrawableGlobalTint(loginButton);

        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl()))
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);

        loadData();

    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        loginButton = findViewById(R.id.btn_login);
        bannerImage = findViewById(R.id.banner);

        // The click handler is attached here and not in onCreate, so it exists as soon as the view
        // is bound.
        loginButton.setOnClickListener(view -> onLoginClick());
    }

    private void onLoginClick() {
        // The dialog gets true only when the protocol is exactly "saml" (case-sensitive). A null
        // protocol gives false.
        SSOLoginFragmentDialog.newInstance(TextUtils.equals(Properties.getInstance().getSsoProtocol(), "saml"
        )).show(getSupportFragmentManager(), "SSOLoginFragmentDialog");
    }

    private void loadData() {
        // A session counts if the in-memory user has a token or a token was saved under
        // "ACCESS_TOKEN". Otherwise nothing is fetched and the screen waits for a manual login.
        if ((App.getInstance().hasUser() && App.getInstance().getLoggedUser().getAccessToken() != null) || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
            showProgress();
            RetrofitApiWrapper.getInstance().getMe(new RestCallback<UserLogged>() {
                @Override
                public void onError(int status, String message) {
                    hideProgress();
                    showAndLogError(new IOException(message));
                }

                @Override
                public void onSuccess(UserLogged payload) {
                    App.getInstance().setUser(payload);
                    // The check is repeated because setUser has just replaced the user with the
                    // payload.
                    if ((App.getInstance().hasUser() && App.getInstance().getLoggedUser().getAccessToken() != null) || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
                        goToMainFragmentActivity();
                    }
                }

                @Override
                public void onNetworkError(Throwable t) {
                    // With no connection the progress stays visible and doOfflineLogin decides.
                    // Other network errors are shown.
                    if (t instanceof NoInternetException) {
                        doOfflineLogin();
                        return;
                    }
                    hideProgress();
                    showAndLogError(t);
                }
            });
        }
    }

    /**
     * Only starts loading. Navigation follows in onContainerChanged.
     */
    public void goToMainFragmentActivity() {
        MainEndpoints.loadMainData();
    }

    @Subscribe
    public void onContainerChanged(ContainerChangedEvent event) {
        // Unregisters before navigating, so a second ContainerChangedEvent cannot start the main
        // screen again.
        EventBus.getDefault().unregister(this);
        Intent intent = new Intent(this, MainFragmentActivity.class).putExtras(getIntent());
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the main screen does not
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


    private void doOfflineLogin() {
        // Unlike loadData, this needs a loaded user. A token saved in preferences without a user
        // only hides the progress.
        if (App.getInstance().hasUser() && (App.getInstance().getLoggedUser().getAccessToken() != null || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN"))) {
            goToMainFragmentActivity();
            return;
        }
        hideProgress();
    }


    private void removeUrlSpansAndAddClicks(TextView view) {
        // Copies the text into a mutable Spannable so spans can be swapped.
        Spannable spannable = new SpannableString(view.getText());
        final int length = spannable.length();
        final URLSpan[] spans = spannable.getSpans(0, length, URLSpan.class);
        for (final URLSpan span : spans) {
            // Start and end are read before removeSpan, because a removed span no longer has
            // positions.
            final int start = spannable.getSpanStart(span);
            final int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            spannable.setSpan(new ForegroundColorSpan(Properties.getInstance().getGlobalColor()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Each link is replaced by the global colour and a click that opens its URL with
            // ACTION_VIEW.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                    startActivity(i);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        view.setText(spannable);
    }

    private String addLinkColorToHtml(String s) {
        // Matches only " href" with a leading space, e.g. <a href="x"> becomes <a
        // style="color:green;" href="x">.
        return s.replace(" href", " style=\"color:green;\" href");
    }

    private String capitalizeWord(String str) {
        // Null or empty gives "". Otherwise only the first character is upper-cased, e.g. "idp"
        // becomes "Idp".
        if (TextUtils.isEmpty(str)) return "";
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
