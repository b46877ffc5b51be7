/*
 * Handles single sign-on with a username and password typed into the app, then walks the new user
 * to the main screen. A TextWatcher on both fields keeps the login button enabled only while the
 * input passes updateLoginButton. loginClick posts the credentials. On success, loginSuccessful
 * stores the user and token and records the container id in mCommunityId. It then chains
 * loginCompleteNowNextStep, goToStartSwipingActivity and, when tutorial cards exist,
 * startWithTutorial or joinContainer, so that each network reply starts the next step. loadData
 * skips all this when a session already exists.
 */
package com.zenredor.sso;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;
import at.intros.api.models.TutorialCards;
import at.intros.api.models.User;
import at.intros.api.models.UserLogged;
import at.intros.api.models.postmodels.PostSSOLogin;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BadgeRetrievalActivity;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.commons.GlideUtils;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.ErrorHandler;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.WebUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SSOLoginPassActivity extends BaseActivityNew {

    /**
     * Keys of the credential map sent in PostSSOLogin.
     */
    public static final String PARAM_SSO_DATA_USERNAME = "username";
    public static final String PARAM_SSO_DATA_PASSWORD = "password";

    private static final String TAG = SSOLoginPassActivity.class.getSimpleName();

    private EditText email;
    private EditText password;
    private TextView errorText;
    private TextView description;
    private TextView title;
    private Button loginButton;
    private ImageView bannerImage;

    private TextView badgeRecoveryButton;

    /**
     * Container id from the last successful login. startWithTutorial and joinContainer read it, so
     * it must be set before they run.
     */
    private int mCommunityId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sso_proprietary);

        FontContainer.setFont(App.latoBold, title, loginButton, badgeRecoveryButton);
        FontContainer.setFont(App.latoRegular, description, errorText, email, password);

        setTranslationStrings();

        // One shared watcher re-validates the form whenever either field changes.
        email.addTextChangedListener(emailAndPassValidatingListener);
        password.addTextChangedListener(emailAndPassValidatingListener);

        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl()))
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);

        loadData();

        disableClipboard(email);
        disableClipboard(password);

        // The recovery link is shown only when a password reset URL is configured.
        badgeRecoveryButton.setVisibility(TextUtils.isEmpty(Properties.getInstance().passwordResetUrl) ? View.GONE : View.VISIBLE);

        // Sets the starting state. With an empty password the button starts disabled and grey.
        updateLoginButton();
    }

    private void setTranslationStrings() {
        // If a translation is missing, the title and description fall back to string resources.
        if (Properties.getInstance() != null) {
            if (TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginTitle()))) {
                title.setText(getResources().getString(R.string.grip_login_header));
            } else {
                title.setText(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginTitle()));
            }
            if (TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginDescription()))) {
                // The fallback text uses a [community_name] placeholder, while the translated text
                // below uses [app_name]. Both are filled with APP_NAME.
                description.setText(getResources().getString(R.string.grip_login_description).replace("[community_name]", Properties.getInstance().APP_NAME));
            } else {
                String descriptionText = App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginDescription());
                descriptionText = descriptionText.replace("[app_name]", Properties.getInstance().APP_NAME);
                // The translated description is parsed as HTML, so its links become clickable
                // through LinkMovementMethod.
                Spannable htmlDescription = new SpannableStringBuilder(Html.fromHtml(descriptionText));
                description.setText(htmlDescription);
                description.setLinkTextColor(Properties.getInstance().getGlobalColor());
                description.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        loginButton.setText(App.data.getTranslation().whiteLabelBadgeIdLandingScreeLoginButton);

        // The hint asks for an email only when the SSO metadata requires a valid email. Otherwise
        // it asks for a generic login.
        if (Properties.getInstance().SSO_METADATA != null && Properties.getInstance().SSO_METADATA.getValidEmailRequired()) {
            email.setHint(App.data.getTranslation().loginSSOEmail);

        } else {
            email.setHint(App.data.getTranslation().loginSSOLoginHint);
        }
        password.setHint(App.data.getTranslation().loginSSOPassword);
        errorText.setText(App.data.getTranslation().loginErrorGeneral);
        String clickhereString = App.data.getTranslation().loginBadgeIdRetrieveLinkPressHere;
        String buttonString = App.data.getTranslation().loginBadgeIdRetrieveLink + clickhereString;
        Spannable buttonSpannable = new SpannableStringBuilder(buttonString);
        // Underlines the first occurrence of the "press here" text. For example, "Lost it? " +
        // "Click here" underlines characters 9 to 19.
        buttonSpannable.setSpan(new UnderlineSpan(), buttonString.indexOf(clickhereString), buttonString.indexOf(clickhereString) + clickhereString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        badgeRecoveryButton.setText(buttonSpannable);
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        loginButton = findViewById(R.id.btn_login);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        errorText = findViewById(R.id.error_tv);
        bannerImage = findViewById(R.id.banner);
        badgeRecoveryButton = findViewById(R.id.badge_retrieve_button);

        loginButton.setOnClickListener(this::loginClick);
    }

    private void loginClick(View view) {
        hideKeyboard();
        showProgress();
        // Sends the typed text unchanged. Validation happened only in updateLoginButton.
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put(PARAM_SSO_DATA_USERNAME, email.getText().toString());
        dataMap.put(PARAM_SSO_DATA_PASSWORD, password.getText().toString());
        PostSSOLogin postSSOLogin = new PostSSOLogin(Properties.getInstance().getSsoProtocol(), Properties.getInstance().getSsoIdpName(), dataMap);
        RetrofitApiWrapper.getInstance().loginWithSSO(postSSOLogin, new RestCallback<UserLogged>() {
            @Override
            public void onError(int status, String message) {
                hideProgress();
                errorText.setVisibility(View.VISIBLE);
                // Every HTTP error shows the general error text. A not-found status also opens an
                // alert with the invalid-ID message.
                if (status == WebUtils.API_NOT_FOUND) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SSOLoginPassActivity.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(App.data.getTranslation().gripIdNotValidMessage).setPositiveButton(App.data.getTranslation().utilOk, null).show();
                }

            }

            @Override
            public void onSuccess(UserLogged userLogged) {
                loginSuccessful(userLogged);
            }

            @Override
            public void onNetworkError(Throwable t) {
                hideProgress();
                showAndLogError(t);
                // Progress is hidden and the error is shown, and the user stays on the form.
                t.printStackTrace();
            }
        });
    }

    public void loginSuccessful(UserLogged user) {
        // A successful reply with a null body is treated as an error.
        if (user != null) {
            App.getInstance().setUser(user);
            // Saving under "ACCESS_TOKEN" lets loadData on this screen or on SSOActivity find the
            // session later.
            saveAccessToken(user.getAccessToken());
            // Set before loginCompleteNowNextStep, because the tutorial and join steps read it.
            mCommunityId = user.getCurrentContainerId();
            loginCompleteNowNextStep();
        } else {
            ErrorHandler.onError(this, false, null);
        }
    }

    public void saveAccessToken(String accessToken) {
        SharedPreferences preferences = App.getInstance().getSharedPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ACCESS_TOKEN", accessToken);
        // commit writes synchronously, so the token is stored before any navigation below.
        editor.commit();
    }

    private void loginCompleteNowNextStep() {
        // Matches load in parallel and never block navigation. Failures are only logged.
        RetrofitApiWrapper.getInstance().getMatches(App.data.getUser().getCurrentContainerId(), new RestCallback<List<User>>() {
            @Override
            public void onError(int status, String message) {
                Log.e(TAG, message);
            }

            @Override
            public void onSuccess(List<User> RModelMatches) {
                // Clears first, so the list holds only this reply and not earlier matches.
                App.getInstance().data.getUserMatches().clear();
                App.getInstance().data.getUserMatches().addAll(RModelMatches);
            }

            @Override
            public void onNetworkError(Throwable t) {
                t.printStackTrace();
            }
        });

        // Navigation waits on this call. It continues on success, on a network error and on an
        // HTTP error.
        RetrofitApiWrapper.getInstance().getContainerJoined(App.data.getUser().getCurrentContainerId(), new RestCallback<Container>() {
            @Override
            public void onError(int status, String message) {
                Log.e(TAG, message);
                goToStartSwipingActivity();
            }

            @Override
            public void onSuccess(Container response) {
                goToStartSwipingActivity();
            }

            @Override
            public void onNetworkError(Throwable t) {
                t.printStackTrace();
                goToStartSwipingActivity();
            }
        });
    }

    /**
     * Picks the next screen from the tutorial cards: main directly, or through startWithTutorial.
     */
    private void goToStartSwipingActivity() {
        RetrofitApiWrapper.getInstance().getTutorialCards(new RestCallback<List<TutorialCards>>() {
            @Override
            public void onError(int status, String message) {
                Log.e(TAG, message);
                goToMainFragmentActivity();
            }

            @Override
            public void onSuccess(List<TutorialCards> card) {
                // An empty tutorial list goes straight to main. Any cards go through the container
                // join flow. A failure here goes straight to main.
                if (card.size() == 0) {
                    goToMainFragmentActivity();
                } else {
                    startWithTutorial();
                }
            }

            @Override
            public void onNetworkError(Throwable t) {
                t.printStackTrace();
                goToMainFragmentActivity();
            }
        });
    }

    public void goToMainFragmentActivity() {
        // CLEAR_TOP and the forwarded extras and data let the main screen handle whatever opened
        // this activity. finish then removes the login screen.
        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent()).setData(getIntent().getData()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void updateLoginButton() {
        boolean emailOK = Properties.getInstance().SSO_METADATA == null || !Properties.getInstance().SSO_METADATA.getValidEmailRequired() || (!TextUtils.isEmpty(email.getText().toString()) && Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches());
        boolean passwordOK = !TextUtils.isEmpty(password.getText().toString());

        if (emailOK && passwordOK) {
            loginButton.setTextColor(Properties.getInstance().getGlobalColor());
            loginButton.setEnabled(true);
        } else {
            loginButton.setTextColor(getResources().getColor(R.color.text_grey));
            loginButton.setEnabled(false);
        }
    }

    private final TextWatcher emailAndPassValidatingListener = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Any edit hides an earlier login error and re-checks the button.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            errorText.setVisibility(View.GONE);
            updateLoginButton();
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Asks whether the user is in container mCommunityId. On success it joins with
     * putContainerJoin and selects that container. Every failure falls back to joinContainer.
     */
    public void startWithTutorial() {
        Log.i(TAG, "startWithTutorial");
        RetrofitApiWrapper.getInstance().getContainerJoined(mCommunityId, new RestCallback<Container>() {
            @Override
            public void onError(int status, String message) {
                joinContainer();
                Log.e(TAG, message);
            }

            @Override
            public void onSuccess(Container response) {
                RetrofitApiWrapper.getInstance().putContainerJoin(mCommunityId, new RestCallback<Container>() {
                    @Override
                    public void onError(int status, String message) {
                        joinContainer();
                        Log.e(TAG, message);
                    }

                    @Override
                    public void onSuccess(Container response) {
                        // The data updates below still run after finish, because finish does not
                        // end the current method.
                        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent()).setData(getIntent().getData()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                        App.getInstance().data.getUserJoinedContainers().add(response);
                        // Turns off swiping for all communities, then turns it on only for the
                        // joined one.
                        App.getInstance().data.getUserCommunities().disableAllSwipables();
                        App.getInstance().data.getUserCommunities().enableSwipeById(response.getId(), true);
                        App.getInstance().data.setContainer(response);
                        // These flags tell the shared SwipeFragment to rebuild its filter and card
                        // stack.
                        SwipeFragment.getInstance().communityFilterChanged = true;
                        SwipeFragment.getInstance().cardStackChanged = true;
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        joinContainer();
                    }
                });
            }

            @Override
            public void onNetworkError(Throwable t) {
                joinContainer();
            }
        });
    }

    /**
     * Every outcome reaches MainFragmentActivity. Both failure callbacks call onSuccess with an
     * empty Container, which onSuccess ignores.
     */
    private void joinContainer() {
        RetrofitApiWrapper.getInstance().putContainerJoin(mCommunityId, new RestCallback<Container>() {
            @Override
            public void onError(int status, String message) {
                onSuccess(new Container());
            }

            @Override
            public void onSuccess(Container response) {
                startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent()).setData(getIntent().getData()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }

            @Override
            public void onNetworkError(Throwable t) {
                onSuccess(new Container());
            }
        });
    }

    private void loadData() {
        // Same session check as at login. Unlike SSOActivity, a lost connection is treated as any
        // other network error.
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
                    hideProgress();
                    // Checked again because setUser has just replaced the user.
                    if ((App.getInstance().hasUser() && App.getInstance().getLoggedUser().getAccessToken() != null) || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
                        goToMainFragmentActivity();
                    }
                }

                @Override
                public void onNetworkError(Throwable t) {
                    hideProgress();
                    showAndLogError(t);
                }
            });
        }
    }

    public void badgeRecoveryClick(View view) {
        // This screen is not finished, so Back returns to the login form.
        startActivity(new Intent(getBaseContext(), BadgeRetrievalActivity.class));
    }
}
