/*
 * Runs the sign-in as two steps on one screen, an identifier step and a password step, with
 * isPasswordStep choosing which field is shown and which one enables the button. Clicks start
 * NewLoginEndpoint requests, and their outcomes come back as EventBus events: each handler either
 * hides the progress and shows an error, moves to the password step, or hands the badge over to
 * account creation. A returned user starts doPostLoginCalls, and its completion event fetches the
 * consent info. That leads either to the onboarding flow or to loading the main data, whose
 * ContainerChangedEvent opens the main screen.
 */
package com.zenredor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import at.intros.api.RestCallback;
import at.intros.api.models.GdprConsentInfo;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.eventbus.newlogin.BadgeAlreadyClaimedEvent;
import com.zenredor.eventbus.newlogin.BadgeAlreadyClaimedNoPasswordCreatedEvent;
import com.zenredor.eventbus.newlogin.BadgeNotFoundEvent;
import com.zenredor.eventbus.newlogin.BadgeVerifiedEvent;
import com.zenredor.eventbus.newlogin.CurrentUserReturned;
import com.zenredor.eventbus.newlogin.EmailFoundNotActivatedEvent;
import com.zenredor.eventbus.newlogin.EmailLinkSentEvent;
import com.zenredor.eventbus.newlogin.EmailNotFoundEvent;
import com.zenredor.eventbus.newlogin.EmailVerifiedEvent;
import com.zenredor.eventbus.newlogin.PostLoginCallsCompleteEvent;
import com.zenredor.eventbus.newlogin.UserNotFoundEvent;
import com.zenredor.eventbus.newlogin.WrongPasswordEvent;
import com.zenredor.networking.MainEndpoints;
import com.zenredor.networking.NewLoginEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The sign-in entry: the user types an email or a badge id. A known email goes on to the password;
 * an unclaimed badge goes on to creating an account. After the login and the post-login calls the
 * user goes to onboarding, when the data consent has not been given yet, or to the main screen.
 */
public class NewLoginActivity extends NewLoginBaseActivity {

    private ImageView bannerImage;
    private TextView descriptionText;
    private TextView greetingText;
    private EditText identifierEdit;
    private EditText passwordEdit;
    private TextView errorText;
    private Button nextButton;
    private TextView forgotPasswordButton;
    private TextView badgeReminderButton;

    /**
     * Set only by showIdentifierStep and showPasswordStep, so the visible field and this flag
     * always agree.
     */
    private boolean isPasswordStep;
    /**
     * Filled only when the identifier is an email address; the password login, the reset link and
     * the email messages all read it.
     */
    private String enteredEmail;
    /**
     * doPostLoginCalls may report completion twice; the user moves on once.
     */
    private boolean postLoginHandled;
    /**
     * The post-login calls change the container too; only the main data load started here opens
     * the main screen.
     */
    private boolean isLoadingMainData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);

        FontContainer.setFont(App.latoBold, greetingText, nextButton);
        FontContainer.setFont(App.latoRegular, descriptionText, identifierEdit, passwordEdit, errorText, forgotPasswordButton, badgeReminderButton);

        identifierEdit.setHint(App.data.getTranslation().whiteLabelLoginBadgeAndEmailEmail + " / " + App.data.getTranslation().loginBadgeRegistration);
        passwordEdit.setHint(App.data.getTranslation().loginSSOPassword);
        nextButton.setText(App.data.getTranslation().utilLogin);
        forgotPasswordButton.setText(App.data.getTranslation().loginForgotPassword);
        badgeReminderButton.setText(App.data.getTranslation().loginForgotBadgeId + " " + App.data.getTranslation().loginRequestBadgeReminder);

        UIUtils.setBackgroundDrawableGlobalTint(nextButton);

        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl()))
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);

        // The screen always starts on the identifier step; the password step is reached only
        // through a verified email.
        showIdentifierStep();
    }

    @Override
    protected void bindView() {
        bannerImage = findViewById(R.id.banner);
        descriptionText = findViewById(R.id.description_text);
        greetingText = findViewById(R.id.greeting_text);
        identifierEdit = findViewById(R.id.identifier_edit);
        passwordEdit = findViewById(R.id.password_edit);
        errorText = findViewById(R.id.error_text);
        nextButton = findViewById(R.id.next_button);
        forgotPasswordButton = findViewById(R.id.forgot_password_button);
        badgeReminderButton = findViewById(R.id.badge_reminder_button);

        // One watcher serves both fields: any edit hides the error and re-checks the button
        // against whichever field the current step shows.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        identifierEdit.addTextChangedListener(watcher);
        passwordEdit.addTextChangedListener(watcher);

        // The reminder button opens its own screen without finishing this one, so back returns
        // here.
        nextButton.setOnClickListener(view -> onNextClick());
        forgotPasswordButton.setOnClickListener(view -> onForgotPasswordClick());
        badgeReminderButton.setOnClickListener(view -> startActivity(new Intent(this, NewLoginBadgeReminderActivity.class)));
    }

    @Override
    void initRequestTag() {
        // every failed request of the sign-in is shown here
        requestTag = null;
    }

    /**
     * The identifier field is not cleared, so coming back from the password step keeps what the
     * user typed.
     */
    private void showIdentifierStep() {
        isPasswordStep = false;
        // The [event_name] placeholder in the instruction text is replaced with the configured
        // event name.
        descriptionText.setText(App.data.getTranslation().loginInstructions2.replace("[event_name]", String.valueOf(Properties.getInstance().EVENT_NAME)));
        greetingText.setVisibility(View.GONE);
        identifierEdit.setVisibility(View.VISIBLE);
        passwordEdit.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(View.GONE);
        badgeReminderButton.setVisibility(View.VISIBLE);
        updateNextButton();
    }

    private void showPasswordStep(String firstName) {
        isPasswordStep = true;
        descriptionText.setText(App.data.getTranslation().loginInstructions3);
        // A null first name leaves the greeting without a name rather than failing in replace.
        greetingText.setText(App.data.getTranslation().newLoginPasswordGreeting.replace("[name]", firstName == null ? "" : firstName));
        greetingText.setVisibility(View.VISIBLE);
        identifierEdit.setVisibility(View.GONE);
        // The password is cleared each time the step opens, so going back and choosing another
        // email never reuses it.
        passwordEdit.setText("");
        passwordEdit.setVisibility(View.VISIBLE);
        forgotPasswordButton.setVisibility(View.VISIBLE);
        badgeReminderButton.setVisibility(View.GONE);
        updateNextButton();
    }

    /**
     * Hiding the error on every call means an error stays visible only until the user edits a
     * field or the step changes.
     */
    private void updateNextButton() {
        errorText.setVisibility(View.GONE);
        EditText field = isPasswordStep ? passwordEdit : identifierEdit;
        // Input is trimmed before the check, so a field holding only spaces, e.g. "   " trimmed to
        // "", keeps the button disabled.
        nextButton.setEnabled(!TextUtils.isEmpty(field.getText().toString().trim()));
    }

    /**
     * An email address is looked up as an email, anything else as a badge id.
     */
    private void onNextClick() {
        // The progress shown here is hidden by the outcome handlers, through showError,
        // showPasswordStep or openCreateAccount.
        hideKeyboard();
        showProgress();
        if (isPasswordStep) {
            // The password is sent untrimmed, together with the email kept from the identifier
            // step.
            NewLoginEndpoint.getInstance().login(enteredEmail, passwordEdit.getText().toString());
            return;
        }
        String identifier = identifierEdit.getText().toString().trim();
        if (Patterns.EMAIL_ADDRESS.matcher(identifier).matches()) {
            // Stored before the request so the not-found message and the reset link can use it;
            // the badge path leaves the earlier value as it was.
            enteredEmail = identifier;
            NewLoginEndpoint.getInstance().verifyEmail(identifier);
        } else {
            NewLoginEndpoint.getInstance().verifyBadge(identifier);
        }
    }

    private void onForgotPasswordClick() {
        // The button is visible only on the password step, so enteredEmail holds the verified
        // address; the result arrives as EmailLinkSentEvent.
        showProgress();
        NewLoginEndpoint.getInstance().sendResetPasswordLink(enteredEmail);
    }

    /**
     * From the password step back goes to the email field.
     */
    @Override
    public void onBackPressed() {
        // On the identifier step back falls through to the default behaviour.
        if (isPasswordStep) {
            showIdentifierStep();
        } else {
            super.onBackPressed();
        }
    }

    private void showError(String message) {
        // Every error path ends a request, so the progress is hidden before the message is shown.
        hideProgress();
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    // EMAIL -----------------------------------------------------------------------------------------

    @Subscribe
    public void onEmailVerified(EmailVerifiedEvent event) {
        hideProgress();
        showPasswordStep(event.getFirstName());
    }

    @Subscribe
    public void onEmailNotFound(EmailNotFoundEvent event) {
        // The [email] placeholder is filled with the address the user entered.
        showError(App.data.getTranslation().loginEmailContainerError.replace("[email]", enteredEmail));
    }

    /**
     * The account has no password yet: the user gets a link to set one.
     */
    @Subscribe
    public void onEmailFoundNotActivated(EmailFoundNotActivatedEvent event) {
        // The progress stays on through this second request; onEmailLinkSent hides it.
        NewLoginEndpoint.getInstance().sendResetPasswordLink(enteredEmail);
    }

    @Subscribe
    public void onEmailLinkSent(EmailLinkSentEvent event) {
        hideProgress();
        // The link message replaces the instructions, title and description on two lines, while
        // the current step stays as it is.
        descriptionText.setText(App.data.getTranslation().newLoginUserEmailLinkTitle + "\n"
                + App.data.getTranslation().newLoginUserEmailLinkDescription.replace("[email]", enteredEmail).replace("[app_name]", String.valueOf(Properties.getInstance().APP_NAME)));
    }

    // BADGE -----------------------------------------------------------------------------------------

    /**
     * A badge without an account, or with an account that has no password yet: the account is
     * created (or completed) with an email and a password.
     */
    @Subscribe
    public void onBadgeVerified(BadgeVerifiedEvent event) {
        openCreateAccount();
    }

    @Subscribe
    public void onBadgeClaimedNoPassword(BadgeAlreadyClaimedNoPasswordCreatedEvent event) {
        openCreateAccount();
    }

    private void openCreateAccount() {
        hideProgress();
        // Takes this screen's extras along, then adds the badge id trimmed in the same way as in
        // onNextClick; the email extra is empty because no email is known on the badge path.
        Intent intent = new Intent(this, NewLoginCreateAccountActivity.class).putExtras(getIntent());
        intent.putExtra(NewLoginCreateAccountActivity.ARGS_BADGE_ID, identifierEdit.getText().toString().trim());
        intent.putExtra("ARGS_ENTERED_EMAIL", "");
        // This activity is not finished, so backing out of account creation returns to the
        // identifier step.
        startActivity(intent);
    }

    @Subscribe
    public void onBadgeNotFound(BadgeNotFoundEvent event) {
        showError(App.data.getTranslation().loginBadgeError1);
    }

    @Subscribe
    public void onBadgeAlreadyClaimed(BadgeAlreadyClaimedEvent event) {
        showError(App.data.getTranslation().loginBadgeError2);
    }

    // LOGIN -----------------------------------------------------------------------------------------

    @Subscribe
    public void onWrongPassword(WrongPasswordEvent event) {
        showError(App.data.getTranslation().loginPasswordInvalid);
    }

    @Subscribe
    public void onUserNotFound(UserNotFoundEvent event) {
        showError(App.data.getTranslation().newLoginUserNotFound);
    }

    @Subscribe
    public void onCurrentUserReturned(CurrentUserReturned event) {
        // The user is stored on App before the post-login calls start.
        App.getInstance().setUser(event.getUserLogged());
        NewLoginEndpoint.doPostLoginCalls();
    }

    /**
     * Onboarding (ending with the data consent) comes first while the consent has not been given.
     */
    @Subscribe
    public void onPostLoginCallsComplete(PostLoginCallsCompleteEvent event) {
        if (postLoginHandled) {
            return;
        }
        postLoginHandled = true;
        // The progress shown on the click stays on through this request on success and on server
        // error.
        RetrofitApiWrapper.getInstance().getConsentInfo(new RestCallback<GdprConsentInfo>() {
            @Override
            public void onSuccess(GdprConsentInfo consentInfo) {
                // Either branch ends here: the consent was seen, so the main data loads, or it was
                // not, and the full onboarding starts with contact sharing in a fresh task in
                // place of this screen.
                if (consentInfo.hasSeenConsent()) {
                    loadMainData();
                } else {
                    Intent intent = new Intent(NewLoginActivity.this, OnboardingFlowActivity.class).putExtras(getIntent());
                    intent.putExtra(OnboardingFlowActivity.ARGS_SHOW_CONTACT_SHARING, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onError(int code, String message) {
                // A server error does not hold up the sign-in; the user goes on as though the
                // consent had been seen.
                loadMainData();
            }

            @Override
            public void onNetworkError(Throwable t) {
                // Only a network failure stops here; the guard is reset so that a later completion
                // event can try again.
                postLoginHandled = false;
                hideProgress();
                showAndLogError(t);
            }
        });
    }

    private void loadMainData() {
        // Set before the request so the ContainerChangedEvent it leads to is known to come from
        // this load.
        isLoadingMainData = true;
        MainEndpoints.loadMainData();
    }

    @Subscribe
    public void onContainerChanged(ContainerChangedEvent event) {
        if (!isLoadingMainData) {
            return;
        }
        // Unregistering first stops any later container change from reaching this finishing screen
        // and opening the main screen again.
        EventBus.getDefault().unregister(this);
        Intent intent = new Intent(this, MainFragmentActivity.class).putExtras(getIntent());
        // The new task flags leave the login screens behind, so back from the main screen does not
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
