/*
 * Lets a user with a badge ID create an account with an email and password, then logs them in and
 * moves on to the main screen. The badge ID and a prefilled email come from intent extras, and the
 * create button enables once the password has six or more characters. A click calls createAccount,
 * AccountCreatedEvent triggers login with the same credentials, and CurrentUserReturned stores the
 * user, shows a success view and loads main data 1.5 seconds later. A ContainerChangedEvent then
 * opens MainFragmentActivity in a fresh task. A separate chain through matches, tutorial cards and
 * a container join also ends in loading main data.
 */
package com.zenredor.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;
import at.intros.api.models.TutorialCards;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.eventbus.newlogin.AccountCreatedEvent;
import com.zenredor.eventbus.newlogin.AccountNotFoundEvent;
import com.zenredor.eventbus.newlogin.CurrentUserReturned;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.networking.MainEndpoints;
import com.zenredor.networking.NewLoginEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NewLoginCreateAccountActivity extends NewLoginBaseActivity {

    /**
     * Intent extra key for the badge ID that is sent along with the new account.
     */
    public static final String ARGS_BADGE_ID = "ARGS_BADGE_ID";

    private ImageView bannerImage;
    private TextView successText;
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView hintText;
    private TextView emailDescriptionText;
    private TextView errorText;
    private TextView errorPasswordText;
    private TextView passwordDescriptionText;
    private TextView createAccountButton;
    private View loginSuccessView;

    /**
     * The credentials are kept in fields because the login after AccountCreatedEvent reuses them.
     */
    private String enteredBadgeId;
    private String enteredEmail;
    private String enteredPassword;

    /**
     * Community id taken from the logged-in user's current container; startWithTutorial and
     * joinContainer send it with their requests.
     */
    private long mCommunityId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing keys fall back to "Unknown"; with no extras at all, both fields stay null.
            enteredBadgeId = extras.getString(ARGS_BADGE_ID, "Unknown");
            enteredEmail = extras.getString("ARGS_ENTERED_EMAIL", "Unknown");
        }


        setContentView(R.layout.activity_new_login_create_account);

        //set fonts
        FontContainer.setFont(App.latoBold, successText, hintText, createAccountButton);
        FontContainer.setFont(App.latoRegular, emailEdit, passwordEdit, errorText, emailDescriptionText, passwordDescriptionText);


        successText.setText(App.data.getTranslation().newLoginCreateAccountSuccess);
        hintText.setText(App.data.getTranslation().loginCreateAccountBelow);
        createAccountButton.setText(App.data.getTranslation().loginCreateAccount);
        errorText.setText(App.data.getTranslation().loginEmailBadgeComboError);


        emailDescriptionText.setText(App.data.getTranslation().whiteLabelLoginBadgeAndEmailEmail);
        passwordDescriptionText.setText(App.data.getTranslation().newLoginCreateAccountPasswordHint);
        errorPasswordText.setText(App.data.getTranslation().passwordLength);

        passwordEdit.setHint(App.data.getTranslation().loginSSOPassword);

        emailEdit.setHint(App.data.getTranslation().whiteLabelLoginBadgeAndEmailEmail);
        // Prefills the email from the previous screen; editing it still reruns the button check.
        emailEdit.setText(enteredEmail);


        UIUtils.setBackgroundDrawableGlobalTint(createAccountButton);

        if(!TextUtils.isEmpty(Properties.getInstance().getBannerUrl()))
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);

        disableClipboard(passwordEdit);
        // Initial check: the password is empty, so the button starts disabled and the length
        // message shows.
        updateCreateAccountButton();
    }

    private void onCreateAccountClick(){
        hideKeyboard();

        showProgress();

        enteredEmail = emailEdit.getText().toString();
        enteredPassword = passwordEdit.getText().toString();

        // Progress stays visible through createAccount and the login that follows. It is hidden
        // only on an error or on CurrentUserReturned.
        NewLoginEndpoint.getInstance().createAccount(enteredEmail, enteredPassword, enteredBadgeId);
    }

    @Subscribe
    public void onAccountCreated(AccountCreatedEvent event){
        doLogin();
    }

    private void doLogin(){
        NewLoginEndpoint.getInstance().login(enteredEmail, enteredPassword);
    }

    @Subscribe
    public void onAccountNotFound(AccountNotFoundEvent event){
        // The error line is hidden on every edit, so this reply makes it visible again until the
        // next keystroke.
        hideProgress();
        showAccountError();
    }

    @Subscribe
    public void oLoginOk(CurrentUserReturned event){
        hideProgress();

        App.getInstance().setUser(event.getUserLogged());
        mCommunityId = event.getUserLogged().getCurrentContainerId().intValue();

        loginSuccessView.setVisibility(View.VISIBLE);
        // postDelayed on the view runs the runnable on the UI thread after 1500 ms.
        loginSuccessView.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToMainFragmentActivity();
            }
        }, 1500);

    }



    public void saveAccessToken(String aToken) {
        SharedPreferences.Editor editor = App.getInstance().getSharedPrefs().edit();
        editor.putString("ACCESS_TOKEN", aToken);
        // commit writes synchronously and returns whether it succeeded, unlike apply.
        editor.commit();
    }


    private void goToTheNextScreen() {
        loginCompleteNowNextStep();
    }

    private void showAccountError(){
        errorText.setText(App.data.getTranslation().loginEmailBadgeComboError);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on every change to either field and once at start. It clears the combo error, then
     * enables the button by password length alone: "abc12" (5 characters) keeps it disabled and
     * shows the length message, while "abc123" enables it and hides that message.
     */
    private void updateCreateAccountButton(){
        errorText.setVisibility(View.GONE);
        boolean isValidPassword = !TextUtils.isEmpty(passwordEdit.getText().toString()) && passwordEdit.getText().toString().length() >= 6;
        boolean isValidEmail = !TextUtils.isEmpty(emailEdit.getText().toString()) && Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString()).matches();

        if(isValidPassword){
            createAccountButton.setEnabled(true);
        }
        else{
            createAccountButton.setEnabled(false);
        }

        errorPasswordText.setVisibility(isValidPassword ? View.GONE : View.VISIBLE);

    }

    private void onBackClick(){
        onBackPressed();
    }


    @Override
    void initRequestTag() {
        // A null tag makes the base class hide progress and show an error for any API failure, not
        // only this screen's.
        requestTag = null;
    }

    @Override
    protected void bindView() {
        bannerImage = findViewById(R.id.banner);
        successText = findViewById(R.id.success_text);
        emailEdit = findViewById(R.id.email_edit);
        passwordEdit = findViewById(R.id.password_edit);
        hintText = findViewById(R.id.hint_text);
        emailDescriptionText = findViewById(R.id.email_description_text);
        errorText = findViewById(R.id.error_text);
        errorPasswordText = findViewById(R.id.error_text_password);
        passwordDescriptionText = findViewById(R.id.password_description_text);
        createAccountButton = findViewById(R.id.create_account_button);
        loginSuccessView = findViewById(R.id.login_success_container);
        View backButton = findViewById(R.id.toolbar_back_button);

        // Both watchers rerun the same check, so editing either field updates the button.
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCreateAccountButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCreateAccountButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        createAccountButton.setOnClickListener(view -> onCreateAccountClick());

        backButton.setOnClickListener(view -> onBackClick());

    }


    // STARTING APP----------------------------------------------------------------------------------------------------------

    private void loginCompleteNowNextStep() {
        // get matches for swipe info
        RetrofitApiWrapper.getInstance().getMatches(App.data.getUser().getCurrentContainerId().intValue(), new RestCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> res) {
                // Replaces the cached matches with the fresh list instead of appending to it.
                App.getInstance().data.getUserMatches().clear();
                App.getInstance().data.getUserMatches().addAll(res);
            }

            @Override
            public void onError(int code, String errorMessage) {
                // A failed match fetch is only logged and does not hold back the next step.
                Log.e(TAG, errorMessage);
            }

            @Override
            public void onNetworkError(Throwable e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        });

        // Runs alongside the matches request. Its outcome, success or either kind of failure,
        // always leads to goToStartSwipingActivity.
        RetrofitApiWrapper.getInstance().getContainerJoined(App.data.getUser().getCurrentContainerId().intValue(), new RestCallback<Container>() {
            @Override
            public void onSuccess(Container res) {
                goToStartSwipingActivity();
            }

            @Override
            public void onError(int code, String errorMsg) {
                Log.e(TAG, errorMsg);
                goToStartSwipingActivity();
            }

            @Override
            public void onNetworkError(Throwable e) {
                goToStartSwipingActivity();
            }
        });
    }

    /**
     * Picks the next step from the tutorial cards: an empty list or any failure goes straight to
     * loading main data, and a non-empty list goes through startWithTutorial.
     */
    private void goToStartSwipingActivity() {
        Log.i(TAG, "goToStartSwipingActivity");
        RetrofitApiWrapper.getInstance().getTutorialCards(new RestCallback<List<TutorialCards>>() {
            @Override
            public void onSuccess(List<TutorialCards> res) {
                if (res.size() == 0) {
                    goToMainFragmentActivity();
                } else {
                    startWithTutorial();
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                goToMainFragmentActivity();
            }

            @Override
            public void onNetworkError(Throwable e) {
                goToMainFragmentActivity();

            }
        });
    }

    /**
     * Each navigation chain in this class ends here; the screen switch itself happens later in
     * onContainerChanged.
     */
    public void goToMainFragmentActivity() {
        MainEndpoints.loadMainData();
    }

    /**
     * Unregisters from the bus before anything else so no further events reach this finishing
     * activity, then starts MainFragmentActivity.
     */
    @Subscribe
    public void onContainerChanged(ContainerChangedEvent e) {
        // now launch the new activity with clean stack
        EventBus.getDefault().unregister(this);
        // Carries this screen's extras, badge ID and email included, onto the main activity.
        Intent intent = new Intent(NewLoginCreateAccountActivity.this, MainFragmentActivity.class).putExtras(getIntent());
        // CLEAR_TASK together with NEW_TASK removes the login screens from the back stack, so Back
        // does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


    /**
     * Joins mCommunityId before loading main data. An HTTP error from the joined check is routed
     * into the success branch, so both lead to putContainerJoin; a network error there goes to
     * joinContainer instead.
     */
    public void startWithTutorial() {
        Log.i(TAG, "startWithTutorial");
        RetrofitApiWrapper.getInstance().getContainerJoined(mCommunityId, new RestCallback<Container>() {
            @Override
            public void onSuccess(Container res) {
                RetrofitApiWrapper.getInstance().putContainerJoin(mCommunityId, new RestCallback<Container>() {
                    @Override
                    public void onSuccess(Container res) {
                        goToMainFragmentActivity();
                        // make the joined container the only swipable one
                        App.getInstance().data.getUserJoinedContainers().add(res);
                        App.getInstance().data.getUserCommunities().disableAllSwipables();
                        App.getInstance().data.getUserCommunities().enableSwipeById(res.getId(), true);
                        App.getInstance().data.setContainer(res);
                        // Both flags mark the swipe fragment's community filter and card stack as
                        // changed after the container switch.
                        SwipeFragment.getInstance().communityFilterChanged = true;
                        SwipeFragment.getInstance().cardStackChanged = true;
                    }

                    @Override
                    public void onError(int code, String errorMessage) {
                        // A failed join falls back to joinContainer, which sends the same PUT once
                        // more and then moves on whatever the result.
                        joinContainer();
                    }

                    @Override
                    public void onNetworkError(Throwable e) {
                        joinContainer();
                    }
                });
            }

            @Override
            public void onError(int code, String errorMessage) {
                // Calls the success branch with an empty Container, whose value that branch does
                // not read, so an HTTP error still leads to a join attempt.
                onSuccess(new Container());
            }

            @Override
            public void onNetworkError(Throwable e) {
                joinContainer();
            }
        });
    }

    /**
     * Last join attempt: each outcome ends in goToMainFragmentActivity, so the flow proceeds even
     * when the join fails.
     */
    private void joinContainer() {
        RetrofitApiWrapper.getInstance().putContainerJoin(mCommunityId, new RestCallback<Container>() {
            @Override
            public void onSuccess(Container res) {
                goToMainFragmentActivity();
            }

            @Override
            public void onError(int code, String errorMessage) {
                goToMainFragmentActivity();
            }

            @Override
            public void onNetworkError(Throwable e) {
                goToMainFragmentActivity();
            }
        });
    }
}
