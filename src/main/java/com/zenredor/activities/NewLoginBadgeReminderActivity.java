/*
 * Lets the user ask for their badge ID by email. The request button and the arrow stay disabled
 * until the field holds a valid email address. A click sends the address through NewLoginEndpoint
 * while progress shows, and the outcome comes back as event-bus events. A sent link swaps the
 * description for a confirmation title, while an unknown address or an already claimed badge shows
 * an inline error. API failures are handled by the base class, filtered by the request tag this
 * class sets.
 */
package com.zenredor.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.newlogin.BadgeAlreadyClaimedEvent;
import com.zenredor.eventbus.newlogin.EmailLinkSentEvent;
import com.zenredor.eventbus.newlogin.EmailNotFoundEvent;
import com.zenredor.networking.NewLoginEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import org.greenrobot.eventbus.Subscribe;

public class NewLoginBadgeReminderActivity extends NewLoginBaseActivity {


    private ImageView bannerImage;
    private TextView requestButton;
    private ImageView arrowButton;
    private TextView descriptionText;
    private EditText emailEdit;
    private TextView errorText;

    /**
     * Address of the last request, kept so the not-found message can name it once the asynchronous
     * reply arrives.
     */
    private String enteredEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first and sets requestTag through initRequestTag.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login_badge_reminder);

        // The view fields used from here on are assigned in bindView, so they must be bound by
        // this point or these calls throw NullPointerException.
        FontContainer.setFont(App.latoBold, requestButton);
        FontContainer.setFont(App.latoRegular, emailEdit, descriptionText, errorText);

        requestButton.setText(App.data.getTranslation().loginRequestBadgeId);
        descriptionText.setText(App.data.getTranslation().loginBadgeReminderInstructions);
        emailEdit.setHint(App.data.getTranslation().whiteLabelLoginBadgeAndEmailEmail);

        UIUtils.setBackgroundDrawableGlobalTint(arrowButton);

        // The banner is loaded only when a banner URL is configured; otherwise the image view
        // keeps what the layout gives it.
        if(!TextUtils.isEmpty(Properties.getInstance().getBannerUrl()))
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);

        // Runs once with the empty field, so both buttons start disabled.
        updateLoginButton();
    }

    /**
     * Reached from both the request button and the arrow, which are enabled only for a valid
     * address, so what gets sent has passed the email check.
     */
    private void onRequestBadgeClick(){
        hideKeyboard();

        showProgress();

        enteredEmail = emailEdit.getText().toString();

        NewLoginEndpoint.getInstance().sendBadgeReminderLink(enteredEmail);
    }

    @Subscribe
    public void onEmailLinkSent(EmailLinkSentEvent event){
        goToEmailSentScreen();
        hideProgress();
    }

    @Subscribe
    public void onEmailNotFound(EmailNotFoundEvent event){
        hideProgress();
        showEmailNotFound(App.data.getTranslation().loginEmailContainerError.replace("[email]", enteredEmail));
    }


    @Subscribe
    public void onRegistrationAlreadyClaimed(BadgeAlreadyClaimedEvent event){
        hideProgress();
        // An already claimed badge reuses the same error line, with a fixed translated message
        // instead of the address.
        showEmailNotFound(App.data.getTranslation().loginBadgeError2);
    }

    private void showEmailNotFound(String msg){
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }

    private void goToEmailSentScreen(){
        descriptionText.setText(App.data.getTranslation().newLoginUserEmailLinkTitle);
    }

    private void updateLoginButton(){
        errorText.setVisibility(View.GONE);
        boolean isValid = !TextUtils.isEmpty(emailEdit.getText().toString()) && Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString()).matches();

        if(isValid){
            requestButton.setEnabled(true);
            arrowButton.setEnabled(true);
        }
        else{
            requestButton.setEnabled(false);
            arrowButton.setEnabled(false);
        }

    }

    private void onBackClick(){
        onBackPressed();
    }


    @Override
    void initRequestTag() {
        // The base class acts on an ApiCallFailedEvent only when its tag equals this value.
        requestTag = "TAG_SEND_PASSWORD_RESET_LINK_REQUEST";
    }

    @Override
    protected void bindView() {
        bannerImage = findViewById(R.id.banner);
        requestButton = findViewById(R.id.toolbar_request_button);
        arrowButton = findViewById(R.id.arrow_icon);
        descriptionText = findViewById(R.id.description_text);
        emailEdit = findViewById(R.id.email_edit);
        errorText = findViewById(R.id.error_text);
        View backButton = findViewById(R.id.toolbar_back_button);

        // Revalidating on each change keeps the button state in step with the field, and the error
        // line is cleared as soon as the user edits.
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateLoginButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        requestButton.setOnClickListener(view -> onRequestBadgeClick());

        arrowButton.setOnClickListener(view -> onRequestBadgeClick());

        backButton.setOnClickListener(view -> onBackClick());
    }
}
