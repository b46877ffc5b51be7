/*
 * Runs a swipe screen that shows a stack of user cards for the logged-in user's current community
 * (container) and turns left and right swipes into "no" and "yes" answers sent to the server.
 * loadMoreCardsInBackground fetches candidates through RetrofitApiWrapper into the local users
 * list and feeds them to a ProfileCardLinkedAdapter bound to the SwipeFlingAdapterView. The
 * card-exit callbacks remove the user from that list, copy the list back into App.data's user
 * matches, and either post the answer or open the match dialog. EventBus events, two local
 * broadcasts and the filter dialog trigger refreshes and reloads, and the users list, a retry
 * counter and two first-swipe flags are shared across these paths. bindView must run before
 * initResources and setFragment, since they use the views it looks up.
 */
package com.zenredor.menu.swipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.intros.api.RestCallback;
import at.intros.api.commons.NetworkUtils;
import at.intros.api.models.Answer;
import at.intros.api.models.Container;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.TutorialCards;
import at.intros.api.models.User;
import at.intros.api.models.postmodels.PostAnswer;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.base.BasePagerFragment;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ColorChangedEvent;
import com.zenredor.eventbus.CommunitiesLoadedEvent;
import com.zenredor.eventbus.ConnectivityEvent;
import com.zenredor.eventbus.MeetingChangedOrCreatedEvent;
import com.zenredor.eventbus.RecommendationRemovedEvent;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.meetings.MeetingUtil;
import com.zenredor.menu.profile.detailed.DetailedProfileFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.threading.ThreadManager;
import com.zenredor.tutorial.TutorialFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.TutorialManager;
import com.zenredor.util.UIUtils;
import com.zenredor.util.WebviewActivity;
import com.zenredor.util.adapters.CommunityJoinedAdapter;
import com.zenredor.util.adapters.ProfileCardLinkedAdapter;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Implements the listener interfaces of the match dialog, the fling view, the community filter
 * dialog and the detailed profile, so each of those calls straight back into this fragment.
 */
public class SwipeFragment extends BasePagerFragment
        implements
        SwipeMatchDialogFragment.MatchDialogListener,
        SwipeFlingAdapterView.onFlingListener,
        SwipeFlingAdapterView.OnItemClickListener,
        CommunityFilterDialogFragment.CommunityFilterClearListener,
        DetailedProfileFragment.DetailedProfileAnswerListener
{


    /**
     * Used as the log tag and as the back-stack tag passed to addFragment for the dialogs opened
     * from here.
     */
    public static final String TAG = "SwipeFragment";
    /**
     * Shared instance handed out by getInstance.
     */
    private static SwipeFragment instance;
    private LinearLayout mMainLinearLayout;
    private Button noMoreJoinCommunitiesBtn;
    private Button mSwipeAgainButton;
    private TextView overlaySubtitleTextTv;
    private TextView overlayTitleTextTv;
    private TextView mFetchingCardsTv;
    private TextView mSponsoredByTv;
    private Button filterBtn;
    private TextView communityLabelTv;
    private TextView communityNameTv;
    private LinearLayout swipeCommunityLl;
    private FrameLayout fragmentMenuSwipeNoMoreOverlayFl;
    private CommunityFilterDialogFragment mSwipeMatchDialogFragment;
    private SwipeFlingAdapterView flingContainer;
    /**
     * Local card stack in display order. After each change it is copied into App.data's user
     * matches, so the cached list and this stack hold the same users.
     */
    private ArrayList<User> users = new ArrayList<User>();
    /**
     * A value above 0 makes setFragment open the chat with that user and reset it to -1; -1 means
     * no chat is pending.
     */
    private long userToDeeplinkId = -1;
    /**
     * Id of the container shown in the header, set by setContainetHeaders; stays -1 until a
     * container has been shown.
     */
    private static int currentlySwiping = -1;
    private ProfileCardLinkedAdapter adapter;
    private FrameLayout communityHeader;
    private ImageView communityIv;

    private ImageView mSponsorImageIv;
    private FrameLayout mAnimationLayout;
    private FrameLayout mTutorialFl;
    private GifImageView animationIv;
    private GifDrawable animationDrawable;

    /**
     * Tutorial cards from the last non-empty getTutorialCards response; stays null until one
     * arrives.
     */
    public List<TutorialCards> tutorial;
    /**
     * Both flags are set to true whenever filters are cleared, the community filter changes or the
     * matches are reset.
     */
    public boolean cardStackChanged = true;
    public boolean communityFilterChanged = true;
    private int loadUsersButGotEmptyCount = 0;

    /**
     * Creates the fragment on the first call and returns that same object on later calls.
     */
    public static SwipeFragment getInstance() {
        if(instance == null) {
            instance = new SwipeFragment();
        }

        return instance;
    }




    /**
     * Sets up texts, the adapter, the loading animation, broadcast receivers, fling settings and
     * fonts. It expects bindView to have filled the view fields, because it uses them straight
     * away.
     */
    @Override
    public void initResources(View view)
    {

        mSponsoredByTv.setText(App.data.getTranslation().whiteLabelBadgeIdLandingScreenSponsorLabel);
        mSponsoredByTv.setVisibility(View.INVISIBLE);
        mFetchingCardsTv.setText(App.data.getTranslation().swipeScreenFetchingRecommendations);

        // createAdapter returns null when the fragment has no activity, and then the whole adapter
        // setup below is skipped.
        adapter = createAdapter();
        if ( null != adapter )
        {
            adapter.setCardType(0);
            adapter.notifyDataSetChanged();
            // Old card views are dropped before the adapter is set again, so the fling view builds
            // its cards from the new data instead of reusing stale children.
            flingContainer.removeAllViewsInLayout();
            flingContainer.setAdapter(adapter);
            // The stack is emptied and then seeded from App.data's cached matches. A recreated
            // view therefore shows the earlier cards at once, without waiting for the network.
            users.clear();
            adapter.setItems(null);

            if(App.getInstance().data.getUserMatches().size() != 0 && users.size() == 0) {
                users.addAll(App.getInstance().data.getUserMatches());
                adapter.setItems(App.getInstance().data.getUserMatches().isEmpty() ? null : App.getInstance().data.getUserMatches());
            }
        }


        showBannerImage();

        createLoadingAnimation();

        // In single-event mode there is no other community to switch to, so the switch button is
        // hidden.
        noMoreJoinCommunitiesBtn.setVisibility(App.data.isSingleEvent() ? View.GONE : View.VISIBLE);

        noMoreJoinCommunitiesBtn.setText(App.data.getTranslation().communityNoCardsSwitch);
        noMoreJoinCommunitiesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommunityFilterDialog();
            }
        });

        initBroadcasters();

        // Init Fling
        flingContainer.setMaxVisible(4);
        // With a minimum stack of 4, the fling view calls onAdapterAboutToEmpty once the adapter
        // holds 4 or fewer items, which is where more cards are fetched.
        flingContainer.setMinStackInAdapter(4);
        flingContainer.setFlingListener(SwipeFragment.this);
        flingContainer.setOnItemClickListener(this);
        // Records the fling view's size in App once, on the first layout pass, and then removes
        // itself so later layouts do not overwrite it.
        flingContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The field can be null if the listener fires after the view references are gone,
                // so the listener returns early in that case.
                if (flingContainer == null)
                    return;

                App.FLING_VIEW_HEIGHT = flingContainer.getHeight();
                App.FLING_VIEW_WIDTH = flingContainer.getWidth();

                flingContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        // A long press on the filter button clears the filters at once. Returning true consumes
        // the event, so the normal click does not also open the filter dialog.
        filterBtn.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                clearFilters();
                return true;
            }
        });


        FontContainer.setFont(App.latoRegular, communityLabelTv, overlaySubtitleTextTv, filterBtn, mSponsoredByTv);
        FontContainer.setFont(App.latoBold, communityNameTv, noMoreJoinCommunitiesBtn, mFetchingCardsTv, mSwipeAgainButton, overlayTitleTextTv);

        UIUtils.setDrawableGlobalTint(noMoreJoinCommunitiesBtn);
        UIUtils.setDrawableGlobalTint(mSwipeAgainButton);

        // When an active swipe community id is set, the spinner shows until a load finishes and
        // handleDelayedProgress hides it.
        if(App.data.getSwipeActiveCommunityId() != -1)
            setProgressVisible(true);


        // Check for tutorial
        if(!App.getInstance().data.isHasSeenTutorialCards()) {

            // The seen flag is set and saved before the fetch, so the tutorial is tried only once
            // even if the request fails.
            App.getInstance().data.setHasSeenTutorialCards(true);
            TutorialManager.save(getActivity().getApplicationContext());

            initTutorial();
        }
    }

    /**
     * Loads the current container's sponsor logo into the sponsor image view. With no data, no
     * container or an empty logo URL, the image view is left untouched.
     */
    private void showBannerImage()
    {
        String sponsorLogo = null;
        if (App.data != null &&
                App.data.getContainer() != null &&
                !TextUtils.isEmpty(App.data.getContainer().getSponsorLogo()) )
        {
            sponsorLogo = App.data.getContainer().getSponsorLogo();
        }
        if (!TextUtils.isEmpty(sponsorLogo))
        {
            GlideUtils.loadImage(mSponsorImageIv, sponsorLogo, App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }
    }

    /**
     * Builds the card adapter with callbacks for the representative and extra-info buttons on a
     * card. Returns null when the fragment is not attached to an activity.
     */
    private ProfileCardLinkedAdapter createAdapter() {
        if(getActivity() == null)
            return null;
        else
            return new ProfileCardLinkedAdapter(getActivity(), flingContainer, new ProfileCardLinkedAdapter.OnProfileCardLinkedListener() {
                @Override
                public void onRepresentPressed(int userId, String name) {
                    // Opens the profile dialog for the represented user, sliding in from the
                    // right.
                    MainFragmentActivity.showProfileDialog(userId, null, null, true, true, false, "Right", "Right");
                }

                @Override
                public void onExtraInfoPressed(String title, String url) {
                    // Opens the extra-info link in WebviewActivity, passing the URL and title as
                    // "url" and "title" extras.
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    bundle.putString("title", title);
                    Intent intent = new Intent(getActivity(), WebviewActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }, false);
    }


    /**
     * Replaces the spinner GIF. Any previous drawable is stopped and recycled first, so its frames
     * are released before the new one is decoded. The new drawable plays at 7x speed and is tinted
     * with the global color through SRC_ATOP, so only its drawn pixels take that color. Any
     * exception, such as a missing asset, is printed and ignored.
     */
    private void createLoadingAnimation() {
        try {
            if(animationDrawable != null) {
                animationDrawable.stop();
                animationDrawable.recycle();
            }

            animationDrawable = new GifDrawable(getContext().getAssets(), "new_spinner_animation.gif");

            animationDrawable.setSpeed(7f);
            animationDrawable.start();
            animationDrawable.setColorFilter(Properties.getInstance().getGlobalColor(), PorterDuff.Mode.SRC_ATOP);
            animationIv.setImageDrawable(animationDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Rebuilding the spinner lets its tint follow the new global color.
     */
    @Subscribe
    public void onColorChanged(ColorChangedEvent event) {
        createLoadingAnimation();
    }



    @Override
    protected String getToolbarTitle ()
    {
        return super.getToolbarTitle ();
    }


    @Override
    public void onPageSelected()
    {

    }

    /**
     * Refreshes the screen each time it is shown. It resets the load retry counter, shows the
     * spinner, updates headers and empty texts, fetches cards, handles a pending chat deep link,
     * and reloads the first-swipe flags from shared preferences. It does nothing when there is no
     * view yet.
     */
    @Override
    public void setFragment() {
        Log.i(TAG, "setFragment");

        if (null == getView())
            return;

        // A reset counter lets onAdapterAboutToEmpty trigger one more fetch after the page is
        // shown again.
        alreadyTriedOnceToLoadMoreUsers = 0;

        setProgressVisible(true);

        enableSwipeAgainButton(true);

        /// Hide keyboard if open
        hideKeyboard();

        communityLabelTv.setText(App.data.getTranslation().swipeScreenNavbarLeftHeader);
        filterBtn.setText(App.data.getTranslation().swipeScreenSwitchButton);

        updateWholeView();

        loadMoreCardsInBackground();


        // A pending deep-link chat switches the menu pager page first, then opens the chat and
        // clears the id so it opens only once.
        if (userToDeeplinkId > 0)
        {
            MenuFragment.setCurrentPage(1);
            getMainFragmentActivity().showChatDialog(userToDeeplinkId, true);
            userToDeeplinkId = -1;
        }

        // Both flags default to true, so a fresh install shows the explanation dialog on its first
        // left and first right swipe.
        firstLeft = App.getInstance().getSharedPrefs().getBoolean("FIRST_SWIPE_LEFT", true);
        firstRight = App.getInstance().getSharedPrefs().getBoolean("FIRST_SWIPE_RIGHT", true);
    }


    /**
     * The switch-community button's visibility is updated again once communities have loaded,
     * because single-event mode may have changed.
     */
    @Subscribe
    public void onCommunitiesLoaded(CommunitiesLoadedEvent event)
    {
        noMoreJoinCommunitiesBtn.setVisibility(App.data.isSingleEvent() ? View.GONE : View.VISIBLE);
    }



    /**
     * When a meeting is created or changed, the first card whose id equals the event's recipient
     * is taken out of the stack, at most one card. The cached matches are then synced and the
     * fling view is rebuilt from the adapter.
     */
    @Subscribe
    public void onMeetingCreated(MeetingChangedOrCreatedEvent event) {
        if(users == null)
            return;

        Iterator<User> iter = users.iterator();

        while (iter.hasNext()) {
            User user = iter.next();

            if(event.getRecepientId() == user.getId()) {
                iter.remove();
                break;
            }

        }

        App.getInstance().data.getUserMatches().clear();
        App.getInstance().data.getUserMatches().addAll(users);

        flingContainer.removeAllViewsInLayout();
        flingContainer.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    ///////////////////////////////////////
    // Broadcasters and listeners /////////
    ///////////////////////////////////////

    BroadcastReceiver LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST;
    /**
     * Receivers for the two local broadcast actions; they are kept in fields so they can be
     * unregistered again.
     */
    BroadcastReceiver LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST;

    /**
     * Registers the clear and refresh receivers under their action strings. Receivers from an
     * earlier call are unregistered first, so calling initResources again does not leave duplicate
     * receivers firing twice.
     */
    private void initBroadcasters() {
        if (LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST);
        if (LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST);

        // On a clear broadcast, filters are cleared and a reload is started, the cached matches
        // and the local stack are emptied, the retry counter is reset, and headers and overlay
        // texts are redrawn.
        LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearFilters();
                App.getInstance().data.getUserMatches().clear();

                if (null != users && null != adapter)
                {
                    alreadyTriedOnceToLoadMoreUsers = 0;
                    users.clear();
                    adapter.setItems(null);
                }

                setContainetHeaders();
            }
        };

        // On a refresh broadcast, the retry counter is reset and the adapter redraws its current
        // data without a new fetch before the headers are updated.
        LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alreadyTriedOnceToLoadMoreUsers = 0;

                if( adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                setContainetHeaders();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST,
                new IntentFilter("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST,
                new IntentFilter("LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST"));
    }


    /**
     * Fetches the tutorial cards. A non-empty result is stored and shown by placing a
     * TutorialFragment in the tutorial container, if the view and that container exist. On success
     * or a server error, initial cards are then loaded, but only when a user is logged in and has
     * a current container. A network error does neither.
     */
    private void initTutorial() {
        RetrofitApiWrapper.getInstance().getTutorialCards(new RestCallback<List<TutorialCards>>() {
            @Override
            public void onSuccess(List<TutorialCards> result) {
                if(result.size() > 0) {
                    tutorial = result;

                    if (getView() != null) {
                        if (getView().findViewById(R.id.fragment_menu_swipe_tutorial_fl) != null) {
                            FragmentTransaction tutorialTransaction = getChildFragmentManager().beginTransaction();
                            tutorialTransaction.replace(R.id.fragment_menu_swipe_tutorial_fl, new TutorialFragment());
                            tutorialTransaction.commit();
                        }
                    }

                }


                // *** Load some initial cards
                if (App.getInstance().getLoggedUser() == null )
                    return;

                // A container id of 0 means no current community, so there is nothing to fetch.
                if(App.getInstance().getLoggedUser().getCurrentContainerId() != 0)
                    loadMoreCardsInBackground();

            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "onError: " + message);

                if (App.getInstance().getLoggedUser() == null )
                    return;

                if(App.getInstance().getLoggedUser().getCurrentContainerId() != 0)
                    loadMoreCardsInBackground();
            }

            @Override
            public void onNetworkError(Throwable e) {

            }
        });
    }

    /**
     * Hides the tutorial container; the child TutorialFragment stays attached.
     */
    public void removeTutorial() {
        if (getView() != null) {
            if (getView().findViewById(R.id.fragment_menu_swipe_tutorial_fl) != null) {
                getView().findViewById(R.id.fragment_menu_swipe_tutorial_fl).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shows a short toast, redraws the header and overlay, marks the stack and filter as changed,
     * and starts a card load. If the stack still holds more than 4 cards, that load makes no
     * network call.
     */
    private void clearFilters()
    {
        Toast.makeText(getActivity(), "Filters cleared", Toast.LENGTH_SHORT).show();
        Log.i(TAG, "clearFilters");
        updateWholeView();
        cardStackChanged = true;
        communityFilterChanged = true;
        loadMoreCardsInBackground();
        Log.e(TAG, "clearFilters");
    }



    /**
     * Opens a new filter dialog from the bottom each time, with this fragment as its clear
     * listener. A filter change marks both flags and reloads cards.
     */
    private void showCommunityFilterDialog()
    {
        mSwipeMatchDialogFragment = new CommunityFilterDialogFragment();
        mSwipeMatchDialogFragment.setCommunityFilterClearListener(this);

        mSwipeMatchDialogFragment.setCommunityFilterChanged(new CommunityJoinedAdapter.CommunityFilterChangedListener()
        {
            @Override
            public void onCommunityFilterChanged()
            {
                cardStackChanged = true;
                communityFilterChanged = true;
                loadMoreCardsInBackground();
            }
        });

        getMainFragmentActivity().addFragment(mSwipeMatchDialogFragment, null, TAG, "Bottom", "Bottom");
    }


    /**
     * Opens the match dialog as a child dialog. The matched user is passed as a Serializable and
     * the container id as a long, under the keys the dialog reads.
     */
    private void showMatchDialog(User userMatch, long containerId) {
        SwipeMatchDialogFragment mSwipeMatchDialogFragment = new SwipeMatchDialogFragment();
        mSwipeMatchDialogFragment.setMatchDialogListener(this);

        Bundle bundleChat = new Bundle();
        bundleChat.putSerializable("BUNDLE_USER", userMatch);
        bundleChat.putLong("BUNDLE_COMMUNITY", containerId);
        mSwipeMatchDialogFragment.setArguments(bundleChat);
        mSwipeMatchDialogFragment.show(getChildFragmentManager(), SwipeMatchDialogFragment.class.getName());
    }


    // Returns the community that is currently displayed to the user
    public static int getCurrentSwipingId() {
        // Static, so other screens can read the id without holding this fragment; it is -1 until
        // setContainetHeaders has shown a container.
        return SwipeFragment.currentlySwiping;
    }



    /**
     * Picks the "no more cards" title, body and button text from three cases. First, the user has
     * swipe-enabled communities: the first community name replaces "<community>"; for example,
     * with a first name of "Design Week" the body reads that name where the placeholder was.
     * Second, an active swipe community has no users: the plain texts are used. Otherwise,
     * APP_NAME replaces "[app_name]" and the button offers the no-communities action. Any
     * exception, such as a missing translation, is printed and the texts stay as they were.
     */
    private void updateEmptyText() {
        try {

            if(App.data.getUserCommunities().size() > 0 && App.data.getUserCommunities().getSwipeEnabledCommunitiesNames().size() > 0) {
                Log.d(TAG, "updateEmptyText-a");
                overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle);
                overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody
                        .replace("<community>", App.data.getUserCommunities().getSwipeEnabledCommunitiesNames() != null &&
                                App.data.getUserCommunities().getSwipeEnabledCommunitiesNames().get(0) != null ? App.data.getUserCommunities().getSwipeEnabledCommunitiesNames().get(0) : ""));

                noMoreJoinCommunitiesBtn.setText(App.data.getTranslation().communitiyNoCardsSwitch);
            } else if (App.data.getSwipeActiveCommunity() != null && App.data.getSwipeActiveCommunity().getUserCount() <= 0) {
                Log.d(TAG, "updateEmptyText-b");
                overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle);
                overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody);

                noMoreJoinCommunitiesBtn.setText(App.data.getTranslation().communitiyNoCardsSwitch);
            } else {
                Log.d(TAG, "updateEmptyText-c");
                overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle
                        .replace("[app_name]", Properties.getInstance().APP_NAME));

                overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody
                .replace("[app_name]", Properties.getInstance().APP_NAME));

                noMoreJoinCommunitiesBtn.setText(App.data.getTranslation().communitiesNoCommunitiesOverlayButton);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    ///////////////////////////////////////
    // Update whole view //////////////////
    ///////////////////////////////////////

    private void updateWholeView() {
        // Redraws the header and empty texts. The header shows only when the stack has cards.
        // Without a loaded container, or with one whose id is 0, it first fetches the joined
        // container for the user's current container id and then calls setContainetHeaders.
        // Otherwise it calls setContainetHeaders directly.
        Log.i(TAG, "updateWholeView");

        if(getView() == null)
            return;

        if (users.size() > 0) {
            communityHeader.setVisibility(View.VISIBLE);
        } else {
            communityHeader.setVisibility(View.GONE);
        }

        updateEmptyText();

        // If getContainer == null or empty, get community from container
        if (App.getInstance().data.getContainer() == null || App.getInstance().data.getContainer().getId() == 0) {
            if (App.getInstance().getLoggedUser() != null) {
                // On success the container is cached in App.data before the headers are drawn, so
                // setContainetHeaders and later calls find it. Errors are only logged.
                RetrofitApiWrapper.getInstance().getContainerJoined(App.getInstance().getLoggedUser().getCurrentContainerId(), new RestCallback<Container>() {
                    @Override
                    public void onSuccess(Container result)
                    {
                        App.getInstance().data.setContainer(result);
                        if(communityNameTv != null ) {
                            communityNameTv.setText(App.data.getContainer().getName());
                        }

                        setContainetHeaders();
                    }

                    @Override
                    public void onError(int code, String message) {
                        Log.e(TAG, message);
                    }

                    @Override
                    public void onNetworkError(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                });
            }
        } else {
            setContainetHeaders();
        }
    }

    /**
     * Fills the community header from the cached container and records its id as the one currently
     * swiped. With an empty stack it then chooses the overlay texts. A container with a non-zero
     * id keeps the header and uses the texts unchanged. Without one, the header is hidden and
     * "[app_name]" is replaced by APP_NAME, or, if APP_NAME is null, by the name of a container
     * whose id is 0.
     */
    public void setContainetHeaders() {
        if(getView() == null) {
            Log.e(TAG,"getView() is null in setContainetHeaders");
            return;
        }

        communityHeader.setVisibility(View.VISIBLE);
        communityNameTv.setVisibility(View.VISIBLE);

        Container container = App.getInstance().data.getContainer();
        if(container != null) {
            communityNameTv.setText(container.getName());
            currentlySwiping = container.getId();

            UIUtils.loadCommunityIcon(communityIv, container, R.drawable.shape_circle_white);
        }

        // Returns here so the no-container wording below does not overwrite these texts.
        if(users.size() == 0 && (App.getInstance().data.getContainer() != null && App.getInstance().data.getContainer().getId() != 0)) {
            communityHeader.setVisibility(View.VISIBLE);

            overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle);
            overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody);
            return;
        }

        if(users.size() == 0 && (App.getInstance().data.getContainer() == null || App.getInstance().data.getContainer().getId() == 0)) {
            communityHeader.setVisibility(View.GONE);

            if(Properties.getInstance().APP_NAME != null) {
                overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle
                        .replace("[app_name]", Properties.getInstance().APP_NAME));
                overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody
                                              .replace("[app_name]", Properties.getInstance().APP_NAME));

            } else {
                overlayTitleTextTv.setText(App.data.getTranslation().communitiesNoCardsOverlayEndTitle
                        .replace("[app_name]", container != null && container.getName() != null ? container.getName() : ""));
                overlaySubtitleTextTv.setText(App.data.getTranslation().communitiesNoCardsSingleCommunityBody
                        .replace("[app_name]", container != null && container.getName() != null ? container.getName() : ""));
            }
        }
    }


    /**
     * Toggles between the spinner overlay and the card area. The fling view becomes INVISIBLE
     * rather than GONE, so it keeps its place in the layout while hidden. Hiding resets the GIF to
     * its first frame. Both branches rely on createLoadingAnimation having set animationDrawable.
     */
    private void setProgressVisible(boolean visible) {
        Log.i("testingProgress", "setProgressVisible = " + visible);

        if(getView() == null)
            return;

        if(visible) {
            if(!animationDrawable.isRunning())
                animationDrawable.start();

            mAnimationLayout.setVisibility(View.VISIBLE);
            mMainLinearLayout.setVisibility(View.GONE);
            flingContainer.setVisibility(View.INVISIBLE);
        } else {
            mAnimationLayout.setVisibility(View.GONE);
            mMainLinearLayout.setVisibility(View.VISIBLE);
            flingContainer.setVisibility(View.VISIBLE);
            animationDrawable.reset();
        }
    }


    ///////////////////////////////////////
    // User actions and dialogs ///////////
    ///////////////////////////////////////

    private void showCommunityProfile(Container container)
    {

        Bundle bundle = new Bundle();
        bundle.putSerializable("container", container);

        CommunityProfileDialogFragment dialog = new CommunityProfileDialogFragment();
        getMainFragmentActivity().addFragment(dialog, bundle, TAG, "Right", "Bottom");
    }


    /**
     * Switches the "swipe again" button between its enabled and disabled text and state; it does
     * nothing without a view.
     */
    private void enableSwipeAgainButton(boolean enabled) {
        if(getView() == null) {
            return;
        }

        if(enabled) {
            mSwipeAgainButton.setText(App.data.getTranslation().communtityNoCardsSwipeAgain);
            mSwipeAgainButton.setEnabled(true);
        } else {
            mSwipeAgainButton.setText(App.data.getTranslation().communityNoCardsSwipeAgainDisabled);
            mSwipeAgainButton.setEnabled(false);
        }
    }


    /**
     * First-swipe flags, reloaded from shared preferences in setFragment. Each is cleared and
     * saved by the first swipe in its direction.
     */
    boolean firstLeft = true;
    boolean firstRight = true;


    /**
     * Asks for confirmation on the first left swipe, with the user's name replacing "%@" in the
     * subtitle. The card stays in users, so it comes back to the top after the adapter refresh.
     * Confirming throws it left again through selectLeft, and this time onLeftCardExitAnswered
     * removes it and posts the answer because firstLeft is already false. Cancelling leaves it on
     * the stack.
     */
    private void showFirstSwipeLeftDialog(User user)
    {
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        options.setStrings(
                App.data.getTranslation().communitiesLaterTitle,
                App.data.getTranslation().communitiesLaterSubTitle.replace("%@",
                        user != null && user.getName() != null ? user.getName() : ""),
                App.data.getTranslation().utilCancel,
                App.data.getTranslation().communitiesLaterAlert);

        OldAlertDialog alertDialog = new OldAlertDialog(getActivity(), options, new OldAlertDialog.AlertListener() {
            @Override
            public void onLeftClicked() {
            }  // Keep going

            @Override
            public void onRightClicked() {
                if (flingContainer != null) {
                    if(flingContainer.getTopCardListener() != null)
                        flingContainer.getTopCardListener().selectLeft();
                }
            }
        });

        alertDialog.applyOldAlertDialogOptions();
        alertDialog.show();
    }


    /**
     * Same confirmation as the left dialog, but for the first right swipe. Confirming throws the
     * card right with selectRight, which runs onRightCardExit again with firstRight already false.
     */
    private void showFirstSwipeRightDialog(User user)
    {
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        options.setStrings(
                App.data.getTranslation().communitiesInterestedTitle,
                App.data.getTranslation().communitiesInterestedSubTitle.replace("%@",
                        user != null && user.getName() != null ? user.getName() : ""),
                App.data.getTranslation().utilCancel,
                App.data.getTranslation().communitiesInterestedAlertMessage);

        OldAlertDialog alertDialog = new OldAlertDialog(getActivity(), options, new OldAlertDialog.AlertListener()
        {
            @Override
            public void onLeftClicked() {
            }  // Keep going

            @Override
            public void onRightClicked() {
                if (flingContainer != null) {
                    if(flingContainer.getTopCardListener() != null)
                        flingContainer.getTopCardListener().selectRight();
                }
            }
        });

        alertDialog.applyOldAlertDialogOptions();
        alertDialog.show();
    }





    @Override
    public int getLayoutResource() {
        return R.layout.fragment_menu_swipe;
    }

    /**
     * Unregisters both local receivers so they stop calling into this fragment after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST);
        if (LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST);
    }

    ///////////////////////////////////////
    // Swipe Match Dialog /////////////////////
    ///////////////////////////////////////

    @Override
    public void onMatchDialogCancel(User userMatch) {
    }

    /**
     * Empties the stack before clearFilters, so its load sees fewer than 5 cards and always makes
     * a network call.
     */
    @Override
    public void onCommunityFilterCleared() {
        users.clear();
        adapter.setItems(null);
        clearFilters();
    }

    /**
     * Opens the tapped user's profile from the bottom. The cast expects every adapter item to be a
     * User.
     */
    @Override
    public void onItemClicked(int itemPosition, Object dataObject) {

        User user = (User) dataObject;
        MainFragmentActivity.showProfileDialog(user.getId(), null, null, true, false, false, "Bottom", "Bottom");



    }

    /**
     * The match dialog's message action opens the chat with the matched user.
     */
    @Override
    public void onMatchDialogMessage(User match) {
        getMainFragmentActivity().showChatDialog(match.getId(), false);
    }

    /**
     * Opens meeting creation for the matched user only when MeetingUtil reports the meeting limit
     * is not hit; hitting the limit does nothing here. The same bundle, with the user and
     * reschedule set to false, is set as the fragment's arguments and also passed to addFragment.
     */
    @Override
    public void onMatchDialogRequestMeeting(User match) {

        MeetingUtil.getInstance().checkMeetingLimit(getActivity(), match.getId(), null, new MeetingUtil.OnMeetingLimit() {
            @Override
            public void onMeetingLimitHit() {
                // Do nothing
            }

            @Override
            public void onMeetingLimitNotHit() {
                User matched = match;
                if (matched != null) {
                    CreateMeetingFragment createMeetingDialogFragment = new CreateMeetingFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", matched);
                    bundle.putBoolean("reschedule", false);

                    createMeetingDialogFragment.setArguments(bundle);

                    getMainFragmentActivity().addFragment(createMeetingDialogFragment, bundle, CreateMeetingFragment.class.getName(), "Right", "Right");
                }
            }
        });
    }





    ///////////////////////////////////////
    // Communities users matching /////////
    ///////////////////////////////////////
    private void loadMoreCardsInBackground() {
        // Fills the card stack from the server for the user's current container. Without a logged
        // user, the user is logged out instead. With more than 4 cards already, no request is sent
        // and the current stack is redrawn; for example, 5 cards skip the call while 4 cards make
        // it.
        Log.e("DEBUG_MULTIPLE_CALLS", "Http:--> loadMoreCardsInBackground()");
        if (!App.getInstance().hasUser())
        {
            getMainFragmentActivity().oLogout();
            return;
        }

        if(users.size() > 4) { // If the number of items is already enough, don't do call
            handleDelayedProgress();
            adapter.notifyDataSetChanged();
            updateWholeView();

            return;
        }

        Log.e("DEBUG_MULTIPLE_CALLS", "Http:--> loadMoreCardsInBackground() DOING THE CALL");
        RetrofitApiWrapper.getInstance().getMatches(App.data.getUser().getCurrentContainerId(), new RestCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> result)
            {
                handleDelayedProgress();

                // Checked again because another request started earlier may already have filled
                // the stack while this one was in flight.
                if(users.size() > 4) { // The stack is already full enough
                    return;
                }

                // trigger records whether the stack changed, so the cache sync and redraw happen
                // only when needed.
                boolean trigger = users.isEmpty();

                // An empty stack takes the whole result, and an empty result hands the adapter
                // null instead of an empty list.
                if (users.isEmpty()) {
                    users.addAll(result);
                    adapter.setItems(users.isEmpty() ? null : users);
                } else {
                    // Otherwise only users whose id is not yet in the stack are appended, compared
                    // with equals. For example, a stack of ids 7 and 9 and a result of 9 and 12
                    // appends only 12 and sets trigger.
                    for(User user: result) {
                        // Only add users that are not in the stack yet
                        boolean alreadyInStack = false;
                        for(User possibleMatch : users) {
                            if (user.getId().equals(possibleMatch.getId())) {
                                alreadyInStack = true;
                                break;
                            }
                        }
                        if (!alreadyInStack) {
                            trigger = true;
                            users.add(user);
                            adapter.setItems(users);
                        }
                    }
                }

                // Copies the changed stack into App.data's matches and redraws the cards and
                // header.
                if (trigger) {
                    App.getInstance().data.getUserMatches().clear();
                    App.getInstance().data.getUserMatches().addAll(users);
                    adapter.notifyDataSetChanged();
                    updateWholeView();
                }

                // A finished load lets onAdapterAboutToEmpty ask for more again.
                alreadyTriedOnceToLoadMoreUsers = 0;
            }

            @Override
            public void onError(int code, String message) {
                handleDelayedProgress();
                Log.e(TAG, message);
                // A 412 response logs the user out; other server errors are only logged.
                if(code == 412) {
                    getMainFragmentActivity().oLogout();
                }
            }

            @Override
            public void onNetworkError(Throwable e) {
                handleDelayedProgress();

                e.printStackTrace();

                alreadyTriedOnceToLoadMoreUsers = 0;
            }
        });
    }

    /**
     * Hides the loading overlay. Without a sponsor logo it hides at once. With one, hiding is
     * scheduled 2 seconds later on a background scheduler and then moved to the UI thread, so the
     * overlay stays up that long. The activity check runs at that later time, because the fragment
     * may have been detached in between.
     */
    private void handleDelayedProgress() {
        String sponsorUrl = null;
        if (App.data != null && App.data.getContainer() != null && !TextUtils.isEmpty(App.data.getContainer().getSponsorLogo())) {
            sponsorUrl = App.data.getContainer().getSponsorLogo();
        }
        if (TextUtils.isEmpty(sponsorUrl)) {
            setProgressVisible(false);
        } else {
            ThreadManager.getInstance().getScheduledExecutorService().schedule(() -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Log.i("testingProgress", "setProgressVisible = thread");
                        setProgressVisible(false);
                    });
                }

            }, 2, TimeUnit.SECONDS);
        }
    }


    /**
     * Sends a swipe answer: 1 becomes "yes" and any other value "no". Offline, or on a network
     * error, a PostAnswer is added to App.data's answer queue instead. A server error is only
     * logged and not queued. Success posts a RecommendationRemovedEvent for the user.
     */
    private void postAnswer(User user, long containerId , int answered) {
        final boolean didAnswerYes = answered == 1 ? true : false;
        String didAnswerYesString = didAnswerYes ? "yes" : "no";

        if(!NetworkUtils.isNetworkAvailable(getActivity())) {


            App.getInstance().data.getAnswerQueued().add(new PostAnswer(containerId, didAnswerYesString, user.getId()));
        } else {

            RetrofitApiWrapper.getInstance().postAnswer(containerId, didAnswerYesString, user.getId(), new RestCallback<Answer>() {

                @Override
                public void onSuccess(Answer result) {
                    EventBus.getDefault().post(new RecommendationRemovedEvent(user)); // Send out recommendationRemoved event
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, message);
                }

                @Override
                public void onNetworkError(Throwable e) {
                    App.getInstance().data.getAnswerQueued().add(new PostAnswer(containerId, didAnswerYesString, user.getId()));
                }
            });
        }
    }


    ///////////////////////////////////////
    // Profile Detailed Contact/Later /////
    ///////////////////////////////////////

    @Override
    public void onAnswer(boolean answer) {

        // An answer from the detailed profile throws the top card right for true and left for
        // false, so it runs through the same exit callbacks as a manual swipe.
        if (flingContainer != null) {
            if(flingContainer.getTopCardListener() != null) {
                if(answer) {
                    flingContainer.getTopCardListener().selectRight();
                } else {
                    flingContainer.getTopCardListener().selectLeft();
                }
            }
        }
    }


    ///////////////////////////////////////
    // EventBus Subscribtions /////////////
    ///////////////////////////////////////

    @Subscribe
    public void onRecommendationRemoved(RecommendationRemovedEvent event) {
        // Removes the user from the stack by equals and redraws the cards. If a swipe handler
        // already removed that user, the remove call finds nothing and the stack is unchanged.
        if ( null != adapter )
        {
            users.remove(event.getRemovedThing());
            flingContainer.removeAllViewsInLayout();
            adapter.setItems(users);

        }
    }



    ///////////////////////////////////////
    // FlingCard Listener /////////////////
    ///////////////////////////////////////

    @Override
    public void onLeftCardExit(Object dataObject) {
        // Left swipe: the card is treated as a "no" answer that should be posted.
        final User user = (User) dataObject;
        Log.d(TAG, "onLeftCardExit");

        onLeftCardExitAnswered(user, true);
    }

    /**
     * Handles a left exit. Offline, it posts a connectivity error, redraws, and leaves the user in
     * the stack so the card comes back. With no logged user or a null user it stops. When
     * postAnswer is false, the top card is thrown left first. The first left swipe ever shows the
     * confirmation dialog and returns before anything is removed. Otherwise the user leaves the
     * stack, the cache is synced, and "no" is posted when SWIPES_ENABLED allows it.
     */
    private void onLeftCardExitAnswered(final User user, final boolean postAnswer) {

        if(!NetworkUtils.isNetworkAvailable(getContext())) {
            EventBus.getDefault().post(new ConnectivityEvent(ConnectivityEvent.ConnectivityEventType.API_CALL_FAILED, App.data.getTranslation().connectionError));
            adapter.notifyDataSetChanged();
            return;
        }

        if (App.getInstance().getLoggedUser() == null || user == null) // If user isn't logged in
            return;

        if(!postAnswer) {
            if (flingContainer != null) {
                if(flingContainer.getTopCardListener() != null)
                    flingContainer.getTopCardListener().selectLeft();
            }
        }

        if (firstLeft) {
            Log.w(TAG, "First");
            firstLeft = false;
            // commit writes the preference synchronously, so the flag is on disk before the dialog
            // shows.
            SharedPreferences.Editor editor = App.getInstance().getSharedPrefs().edit();
            editor.putBoolean("FIRST_SWIPE_LEFT", false);
            editor.commit();
            showFirstSwipeLeftDialog(user);
            return;
        }

        users.remove(user);
        adapter.setItems(users);

        App.getInstance().data.getUserMatches().clear();
        App.getInstance().data.getUserMatches().addAll(users);

        // 0 is the "no" value in postAnswer.
        if ((Properties.getInstance().SWIPES_ENABLED && postAnswer)) {
            postAnswer(user, App.getInstance().getLoggedUser().getCurrentContainerId(), 0);
        }
    }


    @Override
    public void onRightCardExit(Object dataObject) {
        final User user = (User) dataObject;

        Log.d(TAG, "onRightCardExit");
        onRightCardExitAnswered(user, true);
    }


    /**
     * Handles a right exit with the same offline and first-swipe steps as the left side, then
     * removes and syncs the user. When SWIPES_ENABLED and isAnswer are both set, either the match
     * dialog opens or "yes" is posted.
     */
    public void onRightCardExitAnswered(final User user, final boolean isAnswer) {

        if(!NetworkUtils.isNetworkAvailable(getContext())) {
            EventBus.getDefault().post(new ConnectivityEvent(ConnectivityEvent.ConnectivityEventType.API_CALL_FAILED, App.data.getTranslation().connectionError));
            adapter.notifyDataSetChanged();
            return;
        }

        if (firstRight) {
            Log.w(TAG, "First");
            firstRight = false;
            SharedPreferences.Editor editor = App.getInstance().getSharedPrefs().edit();
            editor.putBoolean("FIRST_SWIPE_RIGHT", false);
            editor.commit();
            showFirstSwipeRightDialog(user);
            return;
        }

        users.remove(user);
        adapter.setItems(users);

        App.getInstance().data.getUserMatches().clear();
        App.getInstance().data.getUserMatches().addAll(users);

        if ((Properties.getInstance().SWIPES_ENABLED && isAnswer)) {
            // postAnswer is not called on this branch, so no RecommendationRemovedEvent is sent
            // for this card from here.
            if (user.getDidAnswerYes() == 1) {
                // The other user already said yes: show the match dialog
                showMatchDialog(user, App.getInstance().getLoggedUser().getCurrentContainerId());
            } else {
                postAnswer(user, App.getInstance().getLoggedUser().getCurrentContainerId(), 1);
            }
        }
    }


    /**
     * Caps fetches from onAdapterAboutToEmpty at one until something resets it to 0: a finished
     * load, a network error, setFragment, or either broadcast.
     */
    private int alreadyTriedOnceToLoadMoreUsers = 0;

    /**
     * Fetches more cards once when the stack is running low but not empty. For example, with 3
     * cards and the counter at 0, the counter becomes 1 and a load starts. With 0 cards, or after
     * one try, nothing happens.
     */
    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {
        Log.e(TAG, "!!!!onAdapterAboutToEmpty() - alreadyTriedOnceToLoadMoreUsers = " + alreadyTriedOnceToLoadMoreUsers);
        if(alreadyTriedOnceToLoadMoreUsers < 1) {
            Log.e(TAG, "onAdapterAboutToEmpty - users.size():" + users.size());

            if ( users.size() < 4 & users.size() > 0) {
                alreadyTriedOnceToLoadMoreUsers += 1;
                loadMoreCardsInBackground();
            }
        }
    }

    /**
     * Fades the swipe hints with the drag progress. A negative value shows the "later" overlay and
     * a positive value the "interested" one; for example, -0.4 gives "later" 0.4 and "interested"
     * 0. Exceptions, such as having no selected card view, are printed and ignored.
     */
    @Override
    public void onScroll(float scrollProgressPercent) {
        try {
            if(getView() != null) {
                View view = flingContainer.getSelectedView();
                view.findViewById(R.id.layout_card_skills_overlay_later_fl).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                view.findViewById(R.id.layout_card_skills_overlay_interested_fl).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                Log.e("FLING", "ALPHA = " + view.findViewById(R.id.layout_card_skills_overlay_interested_fl).getAlpha());

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The exit handlers already remove users from the data, so this only redraws. The redraw is
     * posted 200 ms later: an empty adapter triggers updateWholeView for the empty overlay,
     * otherwise the adapter redraws.
     */
    @Override
    public void removeFirstObjectInAdapter() {
        Log.i(TAG, "OnFlingListener.removeFirstObjectInAdapter");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.getCount() == 0) {
                    updateWholeView();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }, 200);
    }


    /**
     * Routes clicks by view id: the community row and header open the community profile, the
     * swipe-again button resets matches, and the filter button opens the filter dialog.
     */
    private void onViewClicked(View view) {
        if( (view.getId() == R.id.swipe_community_ll) || (view.getId() == R.id.swipe_community_header_ll) ) {

            // The community profile opens from the cached container; if none is cached, the
            // container is fetched and cached first.
            if(App.data.getContainer() != null) {
                showCommunityProfile(App.data.getContainer());
            } else {

                RetrofitApiWrapper.getInstance().getContainerJoined(App.data.getUser().getCurrentContainerId(), new RestCallback<Container>() {
                    @Override
                    public void onSuccess(Container result) {
                        App.getInstance().data.setContainer(result);
                        showCommunityProfile(App.data.getContainer());
                    }

                    @Override
                    public void onError(int code, String message) {
                        Log.e(TAG, message);
                    }

                    @Override
                    public void onNetworkError(Throwable e) {

                    }
                });
            }
        } else if(view.getId() == R.id.fragment_menu_swipe_again_overlay_communities_btn) {
            // With no current container (id 0), there are no matches to reset.
            if(App.data.getUser().getCurrentContainerId() == 0)
                return;

            setProgressVisible(true);

            // Asks the server to reset matches for the current container. On success the spinner
            // is hidden, the stack is marked changed, cards are reloaded, and the button is
            // re-enabled. A network error goes through onError with code 100, which only hides the
            // spinner.
            RetrofitApiWrapper.getInstance().postResetMatches(App.data.getUser().getCurrentContainerId(), new RestCallback<MessageReturn>() {
                @Override
                public void onSuccess(MessageReturn result) {
                    setProgressVisible(false);
                    cardStackChanged = true;
                    loadMoreCardsInBackground();
                    enableSwipeAgainButton(true);
                }

                @Override
                public void onError(int code, String message) {
                    setProgressVisible(false);
                }

                @Override
                public void onNetworkError(Throwable e) {
                    onError(100, e.getMessage());
                }
            });
        } else if (view.getId() == R.id.swipe_filter_btn) {
            showCommunityFilterDialog();
        }
    }

    /**
     * Looks up every view this fragment uses and sends their clicks to onViewClicked. It has to
     * run before initResources, which uses these fields and sets its own click listener on
     * noMoreJoinCommunitiesBtn, replacing the one set here.
     */
    @Override
    protected void bindView(View view) {
        noMoreJoinCommunitiesBtn = view.findViewById(R.id.fragment_menu_swipe_no_more_overlay_communities_btn);
        mSwipeAgainButton = view.findViewById(R.id.fragment_menu_swipe_again_overlay_communities_btn);
        filterBtn = view.findViewById(R.id.swipe_filter_btn);

        mMainLinearLayout = view.findViewById(R.id.fragment_menu_main_ll);
        swipeCommunityLl = view.findViewById(R.id.swipe_community_ll);

        overlayTitleTextTv = view.findViewById(R.id.fragment_menu_swipe_no_more_overlay_title_tv);
        overlaySubtitleTextTv = view.findViewById(R.id.fragment_menu_swipe_no_more_overlay_subtitle_tv);

        mFetchingCardsTv = view.findViewById(R.id.loading_cards_tv);
        mSponsoredByTv = view.findViewById(R.id.loading_cards_sponsored_by_tv);

        communityLabelTv = view.findViewById(R.id.swipe_community_label_tv);
        communityNameTv = view.findViewById(R.id.swipe_community_name_tv);

        animationIv = view.findViewById(R.id.spinner_animation_view);
        mSponsorImageIv = view.findViewById(R.id.sponsor_image_iv);
        communityIv = view.findViewById(R.id.swipe_community_iv);
        mAnimationLayout = view.findViewById(R.id.animation_layout);

        fragmentMenuSwipeNoMoreOverlayFl = view.findViewById(R.id.fragment_menu_swipe_no_more_overlay_fl);

        mTutorialFl = view.findViewById(R.id.fragment_menu_swipe_tutorial_fl);

        communityHeader = view.findViewById(R.id.swipe_community_header_ll);

        flingContainer = view.findViewById(R.id.fragment_menu_swipe_fling_sf);
        swipeCommunityLl.setOnClickListener(this::onViewClicked);
        communityHeader.setOnClickListener(this::onViewClicked);
        noMoreJoinCommunitiesBtn.setOnClickListener(this::onViewClicked);
        mSwipeAgainButton.setOnClickListener(this::onViewClicked);
        filterBtn.setOnClickListener(this::onViewClicked);
    }
}
