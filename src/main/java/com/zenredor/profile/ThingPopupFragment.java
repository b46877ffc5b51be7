/*
 * Shows one user's profile as a swipeable card and turns a swipe into a yes or no answer for that
 * user. setFragment reads the arguments, shows a pulsing loader and starts a chain of requests:
 * the user, then the meetings with them, then the connection to them. The chain ends in
 * setAdapter, which puts the single loaded user on the card stack. Left and right card exits post
 * the answer, unless the screen was opened from the swipe screen, and then pop the back stack; a
 * successful yes on a user who already said yes opens the match dialog. A local broadcast and a
 * SwipeRemovedEvent both restart the loading chain, and static helpers confirm and delete a
 * connection.
 */
package com.zenredor.profile;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.intros.api.RestCallback;
import at.intros.api.exception.NoInternetException;
import at.intros.api.models.Answer;
import at.intros.api.models.Connection;
import at.intros.api.models.Meeting;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.User;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.ConnectionToUserChangedEvent;
import com.zenredor.eventbus.RecommendationRemovedEvent;
import com.zenredor.eventbus.swipe.SwipeRemovedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.util.ErrorHandler;
import com.zenredor.util.WebviewActivity;
import com.zenredor.util.adapters.ProfileCardLinkedAdapter;
import com.zenredor.util.controllers.ProfileViewController;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ThingPopupFragment extends BaseFragmentNew implements SwipeMatchDialogFragment.MatchDialogListener, SwipeFlingAdapterView.onFlingListener, SwipeFlingAdapterView.OnItemClickListener {

    public static final String TAG = ThingPopupFragment.class.getCanonicalName();

    private LinearLayout toolbarBackArrowLl;
    private TextView toolbarTitle;
    private Toolbar toolbar;
    private ImageView activityTutorialLoadingIv;
    private SwipeFlingAdapterView activityTutorialSfav;

    private Animation pulse;
    private ProfileCardLinkedAdapter adapter;

    /**
     * Starts as the user passed in the arguments, for the toolbar title, and is then replaced by
     * the user loaded from the server or the cache; the meetings and the connection are attached
     * to it.
     */
    private User userFromArguments;
    /**
     * Stays 0 until setFragment reads USER_ID, because Bundle.getLong returns 0 when the key is
     * absent; every request here is made for this id.
     */
    private long userId = 0;
    /**
     * When true, answers go through postAnswerManual instead of postAnswer.
     */
    private boolean artificial = false;
    /**
     * When true, a card exit only pops the back stack and posts no answer.
     */
    private boolean comingFromSwipeScreen = false;

    private ArrayList<User> tutorialTranslations = new ArrayList<>();

    private BroadcastReceiver LOCALBROADCAST_REFRESH_MEETINGS;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_thingpopup;
    }

    @Override
    public void initResources(View v) {
        if (getActivity() != null) {
            // The adapter is only built while the fragment is attached to an activity; setFragment
            // then needs it, along with the views found in bindView.
            adapter = new ProfileCardLinkedAdapter(getActivity(), activityTutorialSfav, new ProfileCardLinkedAdapter.OnProfileCardLinkedListener() {
                @Override
                public void onRepresentPressed(int i, String s) {
                    // Opens the profile dialog for the id the card reports, through the activity's
                    // static helper rather than this fragment.
                    MainFragmentActivity.showProfileDialog(i, null, null, true, true, false, "Right", "Right");
                }

                @Override
                public void onExtraInfoPressed(String title, String url) {
                    // The web view screen receives the link as the "url" extra and the heading as
                    // the "title" extra.
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    bundle.putString("title", title);
                    Intent i = new Intent(getActivity(), WebviewActivity.class);
                    i.putExtras(bundle);
                    startActivity(i);
                }
            });
            adapter.setCardType(1);
            adapter.setLayoutType(getArguments().getString("layout"));
        }
    }

    @Override
    public void setFragment() {
        // Returns at once when the fragment has no activity or bindView has not run yet, so the
        // method can be called again from a late callback without touching a detached screen.
        if (getActivity() == null || activityTutorialSfav == null)
            return;
        activityTutorialSfav.setMaxVisible(4);
        activityTutorialSfav.setMinStackInAdapter(4);

        activityTutorialSfav.setFlingListener(this);

        activityTutorialSfav.setOnItemClickListener(this);

        // The card stack's size is only known after the first layout pass, so it is copied into
        // App's static fields at that point; the listener removes itself so this happens once per
        // call.
        activityTutorialSfav.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (activityTutorialSfav != null) {
                    App.FLING_VIEW_HEIGHT = activityTutorialSfav.getHeight();
                    App.FLING_VIEW_WIDTH = activityTutorialSfav.getWidth();

                    activityTutorialSfav.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        activityTutorialSfav.removeAllViewsInLayout();
        activityTutorialSfav.setAdapter(adapter);

        // tutorialTranslations has no entries here, so the adapter is handed null until setAdapter
        // supplies the loaded user.
        adapter.setItems(tutorialTranslations.isEmpty() ? null : tutorialTranslations);

        pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        activityTutorialLoadingIv.setVisibility(View.VISIBLE);
        activityTutorialLoadingIv.startAnimation(pulse);

        // The name from the arguments fills the toolbar straight away, before the network chain
        // returns; updateView overwrites it later with the loaded user's name.
        if (getArguments().getSerializable("BUNDLE_USER") != null) {

            userFromArguments = (User) getArguments().getSerializable("BUNDLE_USER");

            if (userFromArguments.getName() != null) {
                toolbarTitle.setText(userFromArguments.getName());
            }
        }

        userId = getArguments().getLong("USER_ID");
        artificial = getArguments().getBoolean("BUNDLE_ARTIFICIAL_MATCH");
        comingFromSwipeScreen = getArguments().getBoolean("FROM_SWIPE_SCREEN", false);
        getArguments().getBoolean("BUNDLE_SHOW_SWIPE_BUTTONS");

        // The loader started above is hidden by getDataResponse, by the offline branch of getData
        // or by the failure branches of getUserData.
        getData();

        // Any LOCALBROADCAST_REFRESH_MEETINGS sent through the local broadcast manager reloads the
        // whole chain for the same userId.
        LOCALBROADCAST_REFRESH_MEETINGS = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getData();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                LOCALBROADCAST_REFRESH_MEETINGS, new IntentFilter("LOCALBROADCAST_REFRESH_MEETINGS"));

    }

    /**
     * The fourth string goes on the right button and is the confirming one: a tap on it deletes
     * the connection, while the left button and touches outside the dialog, which are disabled, do
     * nothing. Being static, it shows the dialog on MainFragmentActivity's instance instead of any
     * fragment.
     */
    public static void showConfirmRemoveHandshakeDialog(final long userId, final ProfileViewController.DeleteMatchInterface mDeleteMatchInterface) {
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setStrings(App.data.getTranslation().profileRemoveHandshakeAlertTitle,
                App.data.getTranslation().profileRemoveHandshakeAlertMessage,
                App.data.getTranslation().utilCancel,
                App.data.getTranslation().utilYes);
        OldAlertDialog dialog = new OldAlertDialog(MainFragmentActivity.getInstance(), options, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                deleteMatch(userId, mDeleteMatchInterface);
            }

            @Override
            public void onLeftClicked() {

            }
        });
        dialog.applyOldAlertDialogOptions();
        dialog.show();
    }


    /**
     * Returns without any request when no MainFragmentActivity instance exists. Otherwise it shows
     * an indeterminate progress dialog, with null title and message, and asks the server to delete
     * the connection between the current user and userId.
     */
    private static void deleteMatch(final long userId, final ProfileViewController.DeleteMatchInterface mDeleteMatchInterface) {
        if (MainFragmentActivity.getInstance() == null)
            return;
        final ProgressDialog progress = ProgressDialog.show(MainFragmentActivity.getInstance(), null, null, true);
        RetrofitApiWrapper.getInstance().deleteConnection(App.getCurrentUserId(), userId, new RestCallback<MessageReturn>() {
            @Override
            public void onSuccess(MessageReturn result) {
                if (progress != null) {
                    progress.dismiss();
                }
                // Listeners of ConnectionToUserChangedEvent learn of the change before the
                // caller's onMatchDeleted runs.
                EventBus.getDefault().post(new ConnectionToUserChangedEvent());
                if (mDeleteMatchInterface != null) {
                    mDeleteMatchInterface.onMatchDeleted();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (progress != null) {
                    progress.dismiss();
                }
                // After the progress dialog is dismissed, the retry dialog is only shown while an
                // activity instance exists to host it.
                if (MainFragmentActivity.getInstance() == null)
                    return;
                ErrorHandler.onAPIConnectionError(MainFragmentActivity.getInstance(), true, new ErrorHandler.OnRetryDialogListener() {
                    @Override
                    public void onRetry() {
                        // A retry calls deleteMatch again with the same arguments, so it shows a
                        // new progress dialog and can lead to another retry dialog if it fails
                        // again.
                        deleteMatch(userId, mDeleteMatchInterface);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                Log.e(TAG, String.valueOf(errorMessage));
            }

            @Override
            public void onNetworkError(Throwable t) {
                // Network failures are handled like API errors, with the code 100 and the
                // throwable's message.
                onError(100, t.getMessage());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the broadcast is sent, so this closing screen does
        // not react to its own refresh; only other receivers of LOCALBROADCAST_REFRESH_MEETINGS
        // reload.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_REFRESH_MEETINGS);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));

    }

    /**
     * First attempt of the load chain, using the container of App.data's user; with no user in
     * App.data, nothing is loaded and the loader keeps spinning.
     */
    private void getData() {
        if (App.data.getUser() == null)
            return;
        RetrofitApiWrapper.getInstance().getUser(App.data.getUser().getCurrentContainerId(), userId, new RestCallback<User>() {
            @Override
            public void onSuccess(User result) {
                getDataResponse(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, errorMessage);
                getUserData();
            }

            @Override
            public void onNetworkError(Throwable t) {
                // Offline, the user is taken from the local cache instead of retrying; a cache hit
                // is shown without meetings or connection data, and a miss leaves the card stack
                // empty, but the loader is hidden in both cases.
                if (t instanceof NoInternetException) {
                    userFromArguments = App.data.getCachedUser((int) userId);
                    if (userFromArguments != null) {
                        setAdapter();
                    }
                    if (activityTutorialLoadingIv != null)
                        activityTutorialLoadingIv.setVisibility(View.GONE);
                } else {
                    t.printStackTrace();
                    // Any other failure falls back to getUserData.
                    getUserData();
                }
            }
        });
    }

    /**
     * Second attempt, using App.getCurrentContainerId() as the container. On failure it shows a
     * toast and hides the loader and does not try again.
     */
    public void getUserData() {
        RetrofitApiWrapper.getInstance().getUser(App.getCurrentContainerId(), userId, new RestCallback<User>() {
            @Override
            public void onSuccess(User result) {
                getDataResponse(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorRandomErrorAlertText, Toast.LENGTH_LONG).show();
                }
                if (getView() != null) {
                    activityTutorialLoadingIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNetworkError(Throwable t) {
                if (MainFragmentActivity.getInstance() != null)
                    Toast.makeText(MainFragmentActivity.getInstance(), App.getInstance().data.getTranslation().errorRandomErrorAlertText, Toast.LENGTH_LONG).show();
                if (getView() != null && activityTutorialLoadingIv != null) {
                    activityTutorialLoadingIv.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Caches each loaded user in App.data, which is what getData's offline branch later reads, and
     * then continues with the meetings request.
     */
    private void getDataResponse(User user) {
        if (getView() != null) {
            activityTutorialLoadingIv.setVisibility(View.GONE);
        }
        userFromArguments = user;
        App.data.addOpenedUserToCache(user);

        getRestOfData();
    }

    /**
     * The connection request starts whichever way the meetings request ends, so a failure here
     * never stops the card from showing. Meetings are only attached when the list has at least one
     * entry.
     */
    public void getRestOfData() {
        RetrofitApiWrapper.getInstance().getMeetingWithUser(userId, new RestCallback<List<Meeting>>() {
            @Override
            public void onSuccess(List<Meeting> result) {
                getConnection();
                if (result.size() != 0 && userFromArguments != null) {
                    userFromArguments.setMeetingsWithThisUser(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                getConnection();
            }

            @Override
            public void onNetworkError(Throwable t) {
                getConnection();
            }
        });
    }

    /**
     * setAdapter runs on every outcome; the connection is attached only on success and only when a
     * user has been loaded.
     */
    public void getConnection() {
        RetrofitApiWrapper.getInstance().getConnectionToUser(App.getCurrentContainerId(), App.getCurrentUserId(), userId,
                new RestCallback<Connection>() {
                    @Override
                    public void onSuccess(Connection result) {
                        if (userFromArguments != null) {
                            Log.d(TAG, "set connection.getStatus: " + result.getStatus());
                            userFromArguments.setConnectionWithUser(result);
                        }
                        setAdapter();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        setAdapter();
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        setAdapter();
                    }
                });
    }

    /**
     * The list is cleared first, so the adapter always gets exactly one entry, the current
     * userFromArguments, however many times the chain runs.
     */
    public void setAdapter() {
        mNotInStackUsers.clear();
        mNotInStackUsers.add(userFromArguments);
        adapter.setItems(mNotInStackUsers);
        updateView();
    }

    /**
     * Refreshes the toolbar title from the loaded user and skips it when the list is empty, the
     * entry or its name is null, or the view is gone.
     */
    public void updateView() {
        if (mNotInStackUsers.size() != 0 && mNotInStackUsers.get(0) != null && mNotInStackUsers.get(0).getName() != null && toolbarTitle != null) {
            toolbarTitle.setText(mNotInStackUsers.get(0).getName());
        }
    }

    @Override
    public void onItemClicked(int itemPosition, Object dataObject) {

    }

    @Override
    public void removeFirstObjectInAdapter() { // won't be used

    }

    @Override
    public void onLeftCardExit(final Object dataObject) {
        // respond no unless opened from the swipe screen
        if (!comingFromSwipeScreen) {
            if (artificial) {
                // The answer is sent for userId, not for the swiped object; the object only goes
                // to the callback for its match check and removal.
                RetrofitApiWrapper.getInstance().postAnswerManual(App.data.getUser().getCurrentContainerId(), "no", userId, getCallback(dataObject, false));
            } else {
                RetrofitApiWrapper.getInstance().postAnswer(App.data.getUser().getCurrentContainerId(), "no", userId, getCallback(dataObject, false));
            }
        }
        // The screen is popped right away, without waiting for the answer, so the callback below
        // runs after this fragment has usually left the screen.
        getMainFragmentActivity().popBackStack();
    }

    @Override
    public void onRightCardExit(final Object dataObject) {
        // respond yes unless opened from the swipe screen
        if (!comingFromSwipeScreen) {
            if (artificial) {
                RetrofitApiWrapper.getInstance().postAnswerManual(App.data.getUser().getCurrentContainerId(), "yes", userId, getCallback(dataObject, true));
            } else {
                RetrofitApiWrapper.getInstance().postAnswer(App.data.getUser().getCurrentContainerId(), "yes", userId, getCallback(dataObject, true));
            }

        }
        getMainFragmentActivity().popBackStack();
    }

    /**
     * isYes is true only for a right exit. As an example, a right exit on a user whose
     * getDidAnswerYes() is 1 opens the match dialog, while a left exit on the same user only
     * removes them.
     */
    private RestCallback<Answer> getCallback(final Object object, final boolean isYes) {
        return new RestCallback<Answer>() {
            @Override
            public void onSuccess(Answer result) {
                // After the pop, getActivity() is usually null, so setFragment returns straight
                // away.
                setFragment();
                if (object instanceof User) {
                    if (isYes && ((User) object).getDidAnswerYes() == 1) { // it's a match!
                        showMatchDialogAndFinish((User) object, App.getInstance().getLoggedUser().getCurrentContainerId());
                    }
                    // The swiped user is removed from the recommendations through the event and
                    // from App's match list, whether or not there was a match.
                    EventBus.getDefault().post(new RecommendationRemovedEvent((User) object));
                    App.getInstance().data.getUserMatches().remove(object);

                }
                // The screen was popped when the card left, so getActivity may already be null
                // here; the broadcasts go through the application.
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("BROADCAST_RECOMMENDATION_LIST_DELTE"));
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST"));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // getActivity may be null by the time the answer fails, so the toast goes through
                // the application.
                Toast.makeText(App.getInstance(), App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNetworkError(Throwable t) {
                // Network failures share the error path, with the code 100.
                onError(100, t.getMessage());
            }
        };
    }

    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {

    }

    @Override
    public void onScroll(float scrollProgressPercentage) {
    }

    @Override
    protected void bindView(View view) {
        // All views are looked up here; setFragment and the callbacks rely on them, and getView()
        // checks guard their later use.
        toolbarBackArrowLl = view.findViewById(R.id.toolbar_back_arrow_container);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbar = view.findViewById(R.id.toolbar);
        activityTutorialLoadingIv = view.findViewById(R.id.activity_tutorial_loading_iv);
        activityTutorialSfav = view.findViewById(R.id.activity_tutorial_sfav);

        // The back arrow does the same as a finished swipe, without sending an answer.
        toolbarBackArrowLl.setOnClickListener(view1 -> onViewClicked());
    }

    private void onViewClicked() {
        getMainFragmentActivity().popBackStack();
    }

    /**
     * Holds at most one user, the one shown, refilled by setAdapter.
     */
    ArrayList<User> mNotInStackUsers = new ArrayList<>();

    /**
     * The dialog is given the user under BUNDLE_USER and the container under BUNDLE_COMMUNITY. It
     * is shown through the activity's fragment manager, so it can still appear after this fragment
     * has been popped; without an activity instance, no dialog is shown.
     */
    private void showMatchDialogAndFinish(User user, long containerId) {
        final SwipeMatchDialogFragment matchDialogFragment = new SwipeMatchDialogFragment();
        matchDialogFragment.setMatchDialogListener(this);
        Bundle b = new Bundle();
        b.putSerializable("BUNDLE_USER", user);
        b.putLong("BUNDLE_COMMUNITY", containerId);
        MainFragmentActivity instance = MainFragmentActivity.getInstance();
        if (instance == null) {
            return;
        }
        // tutorialTranslations is never filled; the back stack is popped before the dialog shows
        // only while this screen is still there, as the card's exit has popped it already.
        if (tutorialTranslations.size() == 0 && isAdded())
            instance.popBackStack();

        matchDialogFragment.setArguments(b);
        matchDialogFragment.show(instance.getSupportFragmentManager(), SwipeMatchDialogFragment.class.getName());
    }

    @Override
    public void onMatchDialogCancel(User opponent) {
    }

    @Override
    public void onMatchDialogMessage(User opponent) {
    }

    @Override
    public void onMatchDialogRequestMeeting(User opponent) {
    }

    @Subscribe
    public void onSwipeRemoved(SwipeRemovedEvent event) {
        getData();
    }
}
