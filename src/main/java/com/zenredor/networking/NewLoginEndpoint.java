/*
 * Runs the login, sign-up and post-login requests and turns each server response into a specific
 * EventBus event, so screens react by subscribing rather than through callbacks. The instance
 * methods cover email and badge checks, login, account creation, link requests and fetching the
 * current user. Failures that have no specific event post ApiCallFailedEvent with the request's
 * TAG constant. login stores the access token and then fetches the current user. The static
 * post-login methods fill App.data with matches and the joined container, then signal completion
 * with PostLoginCallsCompleteEvent.
 */
package com.zenredor.networking;

import android.content.SharedPreferences;
import android.util.Log;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.TutorialCards;
import at.intros.api.models.User;
import at.intros.api.models.UserLogged;
import at.intros.api.models.newlogin.BodyEmail;
import at.intros.api.models.newlogin.BodyResponseCreateAccount;
import at.intros.api.models.newlogin.BodyResponseNewLogin;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.newlogin.AccountCreatedEvent;
import com.zenredor.eventbus.newlogin.AccountNotFoundEvent;
import com.zenredor.eventbus.newlogin.BadgeAlreadyClaimedEvent;
import com.zenredor.eventbus.newlogin.BadgeAlreadyClaimedNoPasswordCreatedEvent;
import com.zenredor.eventbus.newlogin.BadgeNotFoundEvent;
import com.zenredor.eventbus.newlogin.BadgeVerifiedEvent;
import com.zenredor.eventbus.newlogin.CurrentUserReturned;
import com.zenredor.eventbus.newlogin.EmailFoundNotActivatedEvent;
import com.zenredor.eventbus.newlogin.EmailLinkSentEvent;
import com.zenredor.eventbus.newlogin.EmailNotFoundEvent;
import com.zenredor.eventbus.newlogin.EmailVerifiedEvent;
import com.zenredor.eventbus.newlogin.LoginOkEvent;
import com.zenredor.eventbus.newlogin.PostLoginCallsCompleteEvent;
import com.zenredor.eventbus.newlogin.UserNotFoundEvent;
import com.zenredor.eventbus.newlogin.WrongPasswordEvent;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.WebUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NewLoginEndpoint {

    public static final String TAG_VERIFY_EMAIL_REQUEST = "TAG_VERIFY_EMAIL_REQUEST";
    public static final String TAG_NEW_LOGIN_REQUEST = "TAG_NEW_LOGIN_REQUEST";
    public static final String TAG_SEND_PASSWORD_RESET_LINK_REQUEST = "TAG_SEND_PASSWORD_RESET_LINK_REQUEST";
    public static final String TAG_VERIFY_BADGE_REQUEST = "TAG_VERIFY_BADGE_REQUEST";
    public static final String TAG_CREATE_ACCOUNT_REQUEST = "TAG_CREATE_ACCOUNT_REQUEST";
    public static final String TAG_GET_CURRENT_USER_REQUEST = "TAG_GET_CURRENT_USER_REQUEST";

    private static NewLoginEndpoint instance;

    /**
     * The instance is created on the first getInstance call and reused afterwards. The private
     * constructor keeps other classes from making more.
     */
    public static NewLoginEndpoint getInstance() {
        if(instance == null) instance = new NewLoginEndpoint();
        return  instance;
    }

    private NewLoginEndpoint(){}

    public void verifyEmail(String email) {
        RetrofitApiWrapper.getInstance().verifyEmail(email, new RestCallback<User>() {
            @Override
            public void onSuccess(User user) {
                // Only the user's first name reaches subscribers.
                EventBus.getDefault().post(new EmailVerifiedEvent(user.getFirstName()));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A code equal to WebUtils.API_SUCCESS arriving in onError is treated like not
                // found. 301 posts the found-but-not-activated event, and any other code is a
                // generic failure.
                if (errorCode == WebUtils.API_SUCCESS || errorCode == WebUtils.API_NOT_FOUND)
                    EventBus.getDefault().post(new EmailNotFoundEvent());
                else if(errorCode == 301)
                    EventBus.getDefault().post(new EmailFoundNotActivatedEvent());
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_VERIFY_EMAIL_REQUEST));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_VERIFY_EMAIL_REQUEST));
            }
        });
    }

    public void login(String email, String password) {
        RetrofitApiWrapper.getInstance().login(email, password, new RestCallback<BodyResponseNewLogin>() {
            @Override
            public void onSuccess(BodyResponseNewLogin bodyResponseNewLogin) {
                // The token is saved before LoginOkEvent is posted and before the getMe request is
                // issued.
                saveAccessToken(bodyResponseNewLogin.getAccessToken());
                EventBus.getDefault().post(new LoginOkEvent());
                // On a first login the tutorial cards are marked as not yet seen.
                if (bodyResponseNewLogin.isFirstLogin()) {
                    App.data.setHasSeenTutorialCards(false);
                }
                // The user arrives separately as CurrentUserReturned, after LoginOkEvent has
                // already been posted.
                getCurrentUser();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // API_SUCCESS or API_UNAUTHORIZED is reported as a wrong password, and
                // API_NOT_FOUND as an unknown user.
                if (errorCode == WebUtils.API_SUCCESS || errorCode == WebUtils.API_UNAUTHORIZED)
                    EventBus.getDefault().post(new WrongPasswordEvent());
                else if(errorCode == WebUtils.API_NOT_FOUND)
                    EventBus.getDefault().post(new UserNotFoundEvent());
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_NEW_LOGIN_REQUEST));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_NEW_LOGIN_REQUEST));
            }
        });
    }

    public void sendResetPasswordLink(String email) {
        RetrofitApiWrapper.getInstance().sendPasswordResetLink(email, new RestCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                EventBus.getDefault().post(new EmailLinkSentEvent());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Every API error code maps to the same generic failure here. Unlike the badge
                // reminder, a missing email is not distinguished.
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SEND_PASSWORD_RESET_LINK_REQUEST));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SEND_PASSWORD_RESET_LINK_REQUEST));
            }
        });
    }

    public void sendBadgeReminderLink(String email) {
        RetrofitApiWrapper.getInstance().resendEmailWithBadgeId(new BodyEmail(email), new RestCallback<MessageReturn>() {
            @Override
            public void onSuccess(MessageReturn messageReturn) {
                EventBus.getDefault().post(new EmailLinkSentEvent());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // API_NOT_FOUND and 410 get their own events. Every other failure reuses
                // TAG_SEND_PASSWORD_RESET_LINK_REQUEST, so subscribers cannot tell it apart from a
                // failed password-reset request.
                if(errorCode == WebUtils.API_NOT_FOUND)
                    EventBus.getDefault().post(new EmailNotFoundEvent());
                else if (errorCode == 410)
                    EventBus.getDefault().post(new BadgeAlreadyClaimedEvent());
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SEND_PASSWORD_RESET_LINK_REQUEST));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SEND_PASSWORD_RESET_LINK_REQUEST));
            }
        });
    }

    public void verifyBadge(String badgeId) {
        RetrofitApiWrapper.getInstance().verifyBadge(badgeId, new RestCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                EventBus.getDefault().post(new BadgeVerifiedEvent());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The mapping is: API_SUCCESS or API_NOT_FOUND means the badge was not found; 301
                // means claimed with no password created; 410 means already claimed. Anything else
                // is a generic failure tagged TAG_VERIFY_BADGE_REQUEST.
                if (errorCode == WebUtils.API_SUCCESS || errorCode == WebUtils.API_NOT_FOUND)
                    EventBus.getDefault().post(new BadgeNotFoundEvent());
                else if (errorCode == 301)
                    EventBus.getDefault().post(new BadgeAlreadyClaimedNoPasswordCreatedEvent());
                else if (errorCode == 410)
                    EventBus.getDefault().post(new BadgeAlreadyClaimedEvent());
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_VERIFY_BADGE_REQUEST));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_VERIFY_BADGE_REQUEST));
            }
        });
    }

    public void createAccount(String badgeId, String email, String password) {
        RetrofitApiWrapper.getInstance().newLoginCreateAccount(badgeId, email, password, new RestCallback<BodyResponseCreateAccount>() {
            @Override
            public void onSuccess(BodyResponseCreateAccount bodyResponseCreateAccount) {
                // The response body is not read, and no token is stored. Only the event is posted.
                EventBus.getDefault().post(new AccountCreatedEvent());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Not found and an error arriving with the API_SUCCESS code both post
                // AccountNotFoundEvent.
                if (errorCode == WebUtils.API_SUCCESS || errorCode == WebUtils.API_NOT_FOUND)
                    EventBus.getDefault().post(new AccountNotFoundEvent());
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_CREATE_ACCOUNT_REQUEST));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_CREATE_ACCOUNT_REQUEST));
            }
        });
    }

    public void getCurrentUser() {
        RetrofitApiWrapper.getInstance().getMe(new RestCallback<UserLogged>() {
            @Override
            public void onSuccess(UserLogged user) {
                // The user is passed only inside the event. App.data is not updated here, unlike
                // in getUserInfo of MainEndpoints.
                EventBus.getDefault().post(new CurrentUserReturned(user));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CURRENT_USER_REQUEST));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CURRENT_USER_REQUEST));

            }
        });
    }

    private void saveAccessToken(String accessToken) {
        SharedPreferences prefs = App.getInstance().getSharedPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ACCESS_TOKEN", accessToken);
        // commit writes synchronously, so the token is persisted before login posts its event and
        // issues its follow-up call.
        editor.commit();
    }

    /**
     * Log tag used by the static post-login methods.
     */
    public static final String TAG = "NewLoginEndpoint";

    public static void getRecommendations() {
        // Without a stored user the method returns silently, and the stored matches are left as
        // they were.
        if(App.data.getUser() == null) {
            return;
        }

        RetrofitApiWrapper.getInstance().getMatches(App.data.getUser().getCurrentContainerId(), new RestCallback<List<User>> () {

            @Override
            public void onSuccess(final List<User> users) {
                // The shared match list is cleared and refilled in place, so anyone holding that
                // list sees the new contents. On failure the old matches are kept.
                App.getInstance().data.getUserMatches().clear();
                App.getInstance().data.getUserMatches().addAll(users);
            }

            @Override
            public void onError(final int code, final String msg) {
                Log.e(TAG, msg);
            }

            @Override
            public void onNetworkError(Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                t.printStackTrace();
            }
        });
    }

    public static void getJoinedContainerInfo() {
        // Requires a user and a non-zero container id. Otherwise nothing runs, getTutorialCards is
        // not reached from here, and no completion event follows.
        if (App.data.getUser() != null && App.data.getUser().getCurrentContainerId() != 0) {
            RetrofitApiWrapper.getInstance().getContainerJoined(App.data.getUser().getCurrentContainerId(), new RestCallback<Container>() {
                @Override
                public void onSuccess(final Container container) {
                    // The container is appended without checking whether it is already in the
                    // joined list.
                    App.data.getUserJoinedContainers().add(container);

                    // Swipe filtering is narrowed to this container alone: all containers are
                    // disabled first, then only its id is re-enabled.
                    App.data.getUserCommunities().disableAllSwipables();
                    App.data.getUserCommunities().enableSwipeById(container.getId(), true);

                    App.data.setContainer(container);

                    // Both flags mark SwipeFragment's community filter and card stack as changed
                    // after the container switch.
                    SwipeFragment.getInstance().communityFilterChanged = true;
                    SwipeFragment.getInstance().cardStackChanged = true;
                    getTutorialCards();
                }

                @Override
                public void onError(final int code, final String msg) {
                    Log.e(TAG, String.valueOf(msg));
                    // Every outcome continues to getTutorialCards, so PostLoginCallsCompleteEvent
                    // is posted even when the container load fails. Network errors are routed
                    // through this onError.
                    getTutorialCards();
                }
                @Override
                public void onNetworkError(Throwable t) {
                    onError(100, t.getMessage());
                }
            });
        }
    }


    public static void getTutorialCards() {
        RetrofitApiWrapper.getInstance().getTutorialCards(new RestCallback<List<TutorialCards>>() {
            @Override
            public void onSuccess(List<TutorialCards> tutorialCards) {

                // Example: two cards give true, and an empty list gives false.
                boolean hostcardsShown = !tutorialCards.isEmpty(); // info, if any hostcard is shown afterwards

                EventBus.getDefault().post(new PostLoginCallsCompleteEvent(hostcardsShown));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Network errors also reach here through onNetworkError, so any failure reports
                // that no host cards are shown.
                EventBus.getDefault().post(new PostLoginCallsCompleteEvent(false)); //NO hostcards here
            }

            @Override
            public void onNetworkError(Throwable t) {
                onError(100, t.getMessage());
            }
        });
    }

    /**
     * getTutorialCards runs directly here only when no container is selected. Otherwise
     * getJoinedContainerInfo runs it, so PostLoginCallsCompleteEvent is posted once.
     */
    public static void doPostLoginCalls() {
        // Without a user no calls run, and PostLoginCallsCompleteEvent is never posted.
        if(App.data.getUser() == null) {
            Log.e(TAG, "User is NULL");
            return;
        }
        if(App.data.getUser().getCurrentContainerId() != 0) {
            // Matches load alongside the container chain, and the completion event does not wait
            // for them.
            getRecommendations();
            getJoinedContainerInfo();
        } else {
            getTutorialCards();
        }
    }
}
