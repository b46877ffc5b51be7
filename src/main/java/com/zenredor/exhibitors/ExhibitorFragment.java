/*
 * Shows one user's profile as a single card in a swipe stack and records a yes or no answer when
 * that card is flung right or left. bindView must run first, because setFragment and initResources
 * use the views it finds. setFragment builds the adapter, shows a pulsing loading image, then
 * calls getData, which fetches the user by the USER_ID argument and hands it to getConnection;
 * getConnection attaches the connection to the user and puts it into the adapter. The receiver
 * registered in setFragment lets other screens trigger getData again, and onDestroy sends that
 * same refresh action to any other listeners.
 */
package com.zenredor.exhibitors;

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
import at.intros.api.models.User;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.RecommendationRemovedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.tutorial.TutorialActivity;
import com.zenredor.util.WebviewActivity;
import com.zenredor.util.adapters.ProfileCardLinkedAdapter;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class ExhibitorFragment extends BaseFragmentNew implements SwipeMatchDialogFragment.MatchDialogListener, SwipeFlingAdapterView.onFlingListener, SwipeFlingAdapterView.OnItemClickListener {
    /**
     * Log tag for every log call here; its text is TutorialActivity's class name, not this
     * class's.
     */
    public static final String TAG = TutorialActivity.class.getName();

    private LinearLayout toolbarBackArrowLl;
    private TextView toolbarTitle;
    private Toolbar toolbar;

    private ImageView activityTutorialLoadingIv;
    private SwipeFlingAdapterView activityTutorialSfav;
    private ProfileCardLinkedAdapter adapter;

    /**
     * Refresh receiver, created only when setFragment finds an activity, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver LOCALBROADCAST_REFRESH_MEETINGS;

    private Animation pulse;

    @Override
    public void initResources(View v) {
        // The title is the translated exhibitor title, then ": ", then the "name" argument, so it
        // needs the arguments bundle and a bound toolbarTitle.
        toolbarTitle.setText(App.data.getTranslation().exhibitorTitle + ": " + getArguments().getString("name"));
    }

    @Override
    public void setFragment() {
        // Every step below needs an activity, so without one no adapter, loading animation, data
        // request or receiver is set up.
        if(getActivity() != null) {
            adapter = new ProfileCardLinkedAdapter(getActivity(), activityTutorialSfav, new ProfileCardLinkedAdapter.OnProfileCardLinkedListener() {
                @Override
                public void onRepresentPressed(int userId, String name) {
                    // Opens another instance of this fragment for the given user id and name, with
                    // both toolbar flags set to true.
                    ExhibitorFragment frag = new ExhibitorFragment();
                    Bundle args = new Bundle();
                    // The int id is stored as a long because getData reads USER_ID with getLong.
                    args.putLong("USER_ID", userId);
                    args.putString("name", name);
                    args.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
                    args.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);
                    frag.setArguments(args);

                    getMainFragmentActivity().addFragment(frag, args, ExhibitorFragment.class.getName(), "Right", "Right");
                }

                @Override
                public void onExtraInfoPressed(String title, String url) {
                    Bundle args = new Bundle();
                    args.putString("url", url);
                    args.putString("title", title);
                    Intent intent = new Intent(getActivity(), WebviewActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            });
            // Card type 1 is fixed here; the layout comes from the "layout" argument, which
            // onRepresentPressed does not set, so a fragment opened that way gets null.
            adapter.setCardType(1);
            adapter.setLayoutType(getArguments().getString("layout"));

            // At most four cards are drawn at once; here the adapter normally holds one.
            activityTutorialSfav.setMaxVisible(4);
            activityTutorialSfav.setMinStackInAdapter(4);
            activityTutorialSfav.setFlingListener(this);
            activityTutorialSfav.setOnItemClickListener(this);

            // Records the stack's measured size in App once it has been laid out, then removes
            // itself so later layout passes do not overwrite the values.
            activityTutorialSfav.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    App.FLING_VIEW_HEIGHT = activityTutorialSfav.getHeight();
                    App.FLING_VIEW_WIDTH = activityTutorialSfav.getWidth();
                    activityTutorialSfav.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Old child views are cleared before the adapter is attached, so no stale cards remain
            // after setFragment runs again.
            activityTutorialSfav.removeAllViewsInLayout();
            activityTutorialSfav.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            //load contact
            pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
            // The loading image stays visible until a getData callback hides it.
            activityTutorialLoadingIv.setVisibility(View.VISIBLE);
            activityTutorialLoadingIv.startAnimation(pulse);

            //get other user
            getData();

            // Any "LOCALBROADCAST_REFRESH_MEETINGS" broadcast reloads this card through getData.
            LOCALBROADCAST_REFRESH_MEETINGS = new BroadcastReceiver(){

                @Override
                public void onReceive(Context context, Intent intent) {
                    getData();
                }

            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(LOCALBROADCAST_REFRESH_MEETINGS,
                    new IntentFilter("LOCALBROADCAST_REFRESH_MEETINGS"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering before sending keeps this instance from reacting to its own refresh, while
        // other registered receivers still get it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_REFRESH_MEETINGS);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
    }

    private void getData() {
        // With no logged-in user, nothing is requested and the loading image keeps pulsing.
        if(App.data.getUser() == null) {
            return;
        }

        RetrofitApiWrapper.getInstance().getUser(App.data.getUser().getCurrentContainerId(), getArguments().getLong("USER_ID"), new RestCallback<User>() {
            @Override
            public void onSuccess(final User recommendation) {
                // The reply can arrive after the view is gone, so views are touched only while it
                // exists.
                if(getView() != null) {
                    activityTutorialLoadingIv.setVisibility(View.GONE);
                }

                // The cached copy is what onNetworkError falls back to when offline; the card
                // itself is filled by getConnection, not here.
                App.data.addOpenedUserToCache(recommendation);
                getConnection(recommendation);
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Log.e(TAG, errorMessage);
                if(getView() != null) {
                    activityTutorialLoadingIv.clearAnimation();
                    activityTutorialLoadingIv.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNetworkError(Throwable e) {
                // String.valueOf turns a null message into the text "null" before logging.
                Log.e(TAG, String.valueOf(e.getMessage()));

                // Only a missing connection uses the cache, looked up by the id cast from long to
                // int; then getConnection runs for the cached user as well.
                if(e instanceof NoInternetException) {
                    User recommendation = App.data.getCachedUser((int) getArguments().getLong("USER_ID"));
                    if(recommendation != null) {
                        adapter.setItems(Collections.singletonList(recommendation));
                        getConnection(recommendation);
                    }
                }

                if(getView() != null) {
                    activityTutorialLoadingIv.setVisibility(View.GONE);
                }

                // The adapter is notified in every network-error case, showing the cached card if
                // one was set, or otherwise the items it already had.
                setAdapter();
            }
        });
    }

    /**
     * Attaches the current user's connection with the shown user to that user object, then makes
     * it the adapter's only item; on either kind of failure the user is still shown, just without
     * a connection.
     */
    public void getConnection(User recommendation) {
        RetrofitApiWrapper.getInstance().getConnectionToUser(App.getCurrentContainerId(), App.getCurrentUserId(), getArguments().getLong("USER_ID"), new RestCallback<Connection>() {
            @Override
            public void onSuccess(Connection connection) {
                if(recommendation != null) {
                    Log.d(TAG, "set connection.getStatus: " + connection.getStatus());
                    recommendation.setConnectionWithUser(connection);
                    adapter.setItems(Collections.singletonList(recommendation));
                }

                setAdapter();
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Log.e(TAG, errorMessage);
                adapter.setItems(Collections.singletonList(recommendation));
                setAdapter();
            }

            @Override
            public void onNetworkError(Throwable e) {
                adapter.setItems(Collections.singletonList(recommendation));
                setAdapter();
                e.printStackTrace();
            }
        });
    }

    /**
     * Only tells the adapter to redraw; the items are set by the callers.
     */
    public void setAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLeftCardExit(Object dataObject) {
        // A left fling answers "no" for this user and closes the screen at once, without waiting
        // for the reply.
        RetrofitApiWrapper.getInstance().postAnswerManual(App.data.getUser().getCurrentContainerId(), "no", getArguments().getLong("USER_ID"), getCallback(0));

        // Passing 0 to getCallback means its User-only branch never runs for these answers.
        getMainFragmentActivity().popBackStack();
    }

    @Override
    public void onRightCardExit(Object dataObject) {
        // A right fling answers "yes", then closes the screen in the same way.
        RetrofitApiWrapper.getInstance().postAnswerManual(App.data.getUser().getCurrentContainerId(), "yes",getArguments().getLong("USER_ID"), getCallback(0));

        getMainFragmentActivity().popBackStack();
    }

    /**
     * Builds the reply handler for a posted answer; only a User passed as dataObject triggers the
     * removal event and the removal from the matches list.
     */
    private RestCallback<Answer> getCallback(final Object dataObject) {
        return new RestCallback<Answer>() {
            @Override
            public void onSuccess(Answer answer) {
                // This runs after the back stack was already popped, so getActivity() may be null
                // and setFragment() then does nothing; the broadcasts go through the application.
                setFragment();

                if(dataObject instanceof User) {
                    EventBus.getDefault().post(new RecommendationRemovedEvent((User) dataObject));

                    App.getInstance().data.getUserMatches().remove(dataObject);
                }

                // Both list-refresh actions go out on every successful answer, whatever dataObject
                // is.
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("BROADCAST_RECOMMENDATION_LIST_DELTE"));
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST"));
            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                Log.e(TAG, errorMessage);
                // The screen was popped when the answer was sent, so a toast is shown only if an
                // activity is still attached.
                FragmentActivity activity = getActivity();
                if(activity != null) {
                    Toast.makeText(activity, App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNetworkError(Throwable e) {
                FragmentActivity activity = getActivity();
                if(activity != null) {
                    Toast.makeText(activity, App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Required by the fling listener; neither removal nor a nearly empty adapter needs handling
     * for one card.
     */
    @Override
    public void removeFirstObjectInAdapter() {

    }

    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {

    }

    @Override
    public void onScroll(float scrollProgressPercent) {

    }

    /**
     * Taps on the card itself do nothing; its buttons are handled by the adapter listener.
     */
    @Override
    public void onItemClicked(int itemPosition, Object dataObject) {

    }

    /**
     * The match dialog callbacks are required by the interface but do nothing here.
     */
    @Override
    public void onMatchDialogCancel(User matchedUser) {
    }

    @Override
    public void onMatchDialogRequestMeeting(User matchedUser) {
    }

    @Override
    public void onMatchDialogMessage(User matchedUser) {

    }

    @Override
    protected void bindView(View mainView) {
        toolbarBackArrowLl = mainView.findViewById(R.id.toolbar_back_arrow_container);
        toolbarTitle = mainView.findViewById(R.id.toolbar_title);
        toolbar = mainView.findViewById(R.id.toolbar);
        activityTutorialLoadingIv = mainView.findViewById(R.id.activity_tutorial_loading_iv);
        activityTutorialSfav = mainView.findViewById(R.id.activity_tutorial_sfav);

        toolbarBackArrowLl.setOnClickListener(view -> onViewClicked());
    }
    @Override
    public int getLayoutResource() {
        return R.layout.fragment_exhibitor;
    }

    /**
     * Going back with the arrow closes the screen without posting any answer.
     */
    private void onViewClicked() {
        getMainFragmentActivity().popBackStack();
    }
}
