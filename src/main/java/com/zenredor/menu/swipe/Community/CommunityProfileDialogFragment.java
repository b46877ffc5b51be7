/*
 * Shows one community's profile: its name, icon, leader, description, reference code, mutual
 * connections, a grid of tile buttons, and a toggle that either joins the community or switches
 * the app to it. setFragment reads the "container" argument and renders it at once with fillViews.
 * It then refreshes the community from the server and loads mutual connections in parallel.
 * fillViews is the central renderer; it runs again after every server reply, join or leave, and
 * rebinds its click listeners each time. Join, leave and switch actions change shared state in
 * App.data and on the logged user, then send local broadcasts so other screens reload.
 */
package com.zenredor.menu.swipe.Community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;
import at.intros.api.models.Extension;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.TileDrawables;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.CommunityConnectionsAdapter;
import com.zenredor.util.communities.TileButtonListViewFragment;
import com.zenredor.util.communities.TileButtonMemberListFragment;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.model.Community;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the view references found in initResources and bindView, plus the community currently
 * shown in the container field.
 */
public class CommunityProfileDialogFragment extends BaseFragmentNew {
    public static final String TAG = CommunityProfileDialogFragment.class.getSimpleName();
    private TextView titleTv;
    private TextView ownerTv;
    private TextView ownerNameTv;
    private TextView ownerPositionTv;
    private TextView descriptionTitleTv;
    private TextView descriptionTv;
    private TextView mReferenceCodeTitle;
    private TextView mReferenceCodeTv;
    private TextView mReferenceCodeToggleButton;
    private TextView mConnectionsTitleTv;
    private TextView mConnectionsCountTv;
    private View bottomSeparator;
    private View afterGridSeparator;
    private View afterLeaderSeparator;
    private GridLayout mTileButtonsGl;
    private Context mContext;
    /**
     * Lets anonymous listeners pass this fragment along, since "this" inside them means the
     * listener; it is handed to CommunitySettingsDialogFragment.
     */
    private CommunityProfileDialogFragment thisFragment;
    private ImageView communityIv;
    private ImageView ownerIv;
    private ImageView mReferenceCodeHidden;
    private ImageView closeBtn;
    private FrameLayout loadingFl;
    private ToggleButton swipebtn;
    /**
     * Set from the fragment manager's list in initResources and returned by getParentDialog; it
     * stays null when no such fragment is attached.
     */
    private CommunityFilterDialogFragment parentDialog;
    private LinearLayout mLeaderLl;
    private LinearLayout mCommunityImageLl;
    private RelativeLayout mConnectionsRl;
    private RecyclerView mConnectionsLv;
    /**
     * The community being shown. setFragment seeds it from the arguments and replaces it with the
     * server copy. applyRoles, the leave request and the tile-button clicks read it, and the join
     * request uses its id.
     */
    private Container container;
    private View mReferenceCodeLl;
    private View mReferenceCodeTextLl;
    private CommunityConnectionsAdapter mConnectionsAdapter;
    private ScrollView scrollView;
    private View mCommunityCloseIbtnContainer;

    @Override
    public void initResources(View view) {
        thisFragment = this;
        // the community overlay this profile was opened from, if any
        for (Fragment fragment : getFragmentManager().getFragments()) {
            // If more than one matching fragment exists, the last one in the list wins, because
            // the loop does not break.
            if (fragment instanceof CommunityFilterDialogFragment) parentDialog = (CommunityFilterDialogFragment) fragment;
        }
        titleTv = view.findViewById(R.id.community_title_tv);
        loadingFl = view.findViewById(R.id.dialog_fragment_community_profile_loading_fl);

        ownerTv = view.findViewById(R.id.community_owner_label_tv);
        ownerNameTv = view.findViewById(R.id.community_owner_name_tv);
        ownerPositionTv = view.findViewById(R.id.community_owner_jobtitle_tv);
        descriptionTitleTv = view.findViewById(R.id.community_description_title_tv);
        descriptionTv = view.findViewById(R.id.community_description_tv);
        mReferenceCodeTitle = view.findViewById(R.id.community_reference_code_title);
        mReferenceCodeTv = view.findViewById(R.id.community_reference_code_tv);
        mReferenceCodeToggleButton = view.findViewById(R.id.community_reference_code_toggle);
        mConnectionsTitleTv = view.findViewById(R.id.community_profile_connections_label_tv);
        mConnectionsCountTv = view.findViewById(R.id.community_profile_connections_number_tv);
        afterGridSeparator = view.findViewById(R.id.community_aftergrid_separator);
        afterLeaderSeparator = view.findViewById(R.id.community_afterleader_separator);

        mTileButtonsGl = view.findViewById(R.id.community_tile_buttons_gl);

        mLeaderLl = view.findViewById(R.id.community_leader_ll);


        mCommunityImageLl = view.findViewById(R.id.community_image_layout_ll);
        mConnectionsRl = view.findViewById(R.id.community_profile_connections_rl);
        mConnectionsLv = view.findViewById(R.id.community_profile_connections_lv);
        mConnectionsAdapter = new CommunityConnectionsAdapter(getContext());
        // Only onChanged is overridden, so the connections row is shown or hidden only on a full
        // notifyDataSetChanged, as setFragment does after adding users. With zero items the whole
        // row is GONE.
        mConnectionsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                super.onChanged();
                if (mConnectionsAdapter.getItemCount() > 0) {
                    mConnectionsRl.setVisibility(View.VISIBLE);
                } else {
                    mConnectionsRl.setVisibility(View.GONE);
                }
            }
        });
        mConnectionsLv.setAdapter(mConnectionsAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Connections scroll as a single horizontal strip.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mConnectionsLv.setLayoutManager(layoutManager);
        float dip = getContext().getResources().getDisplayMetrics().density;

        communityIv = view.findViewById(R.id.community_icon_iv);
        ownerIv = view.findViewById(R.id.community_owner_iv);
        mReferenceCodeHidden = view.findViewById(R.id.community_reference_code_hidden);
        closeBtn = view.findViewById(R.id.community_close_ibtn);
        swipebtn = view.findViewById(R.id.community_swipe_btn);

        mReferenceCodeLl = view.findViewById(R.id.community_reference_code_ll);
        mReferenceCodeTextLl = view.findViewById(R.id.community_reference_code_text_ll);


        bottomSeparator = view.findViewById(R.id.bottom_separator);

        UIUtils.setListGlobalTint(scrollView);

        FontContainer.setFont(App.latoBold, titleTv, ownerTv, descriptionTitleTv, swipebtn,
                mReferenceCodeTitle, mReferenceCodeToggleButton, mConnectionsTitleTv, mConnectionsCountTv);
        FontContainer.setFont(App.latoRegular, ownerNameTv, ownerPositionTv,
                descriptionTv, mReferenceCodeTv);

        closeBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.line_triangle_1));

        // Tapping the community image opens the settings dialog for the current container.
        // Choosing leave there goes through leaveCommunity, which asks for confirmation before any
        // request is sent.
        mCommunityImageLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommunitySettingsDialogFragment.LeaveCommunityListener myListener = new CommunitySettingsDialogFragment.LeaveCommunityListener() {
                    @Override
                    public void clickedLeaveCommunity(Container container) {
                        leaveCommunity(container);
                    }
                };
                CommunitySettingsDialogFragment communitySettingsDialog = new CommunitySettingsDialogFragment(thisFragment, getContext(), container);
                communitySettingsDialog.setLeaveCommunityListener(myListener);
                communitySettingsDialog.show();

            }

        });
    }

    /**
     * Reached from the close-button container wired in bindView.
     */
    private void onBackClick(View view)
    {
        dismiss();
    }


    @Override
    public void setFragment() {
        // The argument must be a serialized Container under "container"; if it is absent, nothing
        // is rendered and no request is made.
        final Container community = (Container) getArguments().getSerializable("container");
        container = community;
        if(community != null){
            // Renders the passed-in copy first so the screen is filled while the requests run.
            // hasLeft false means the joined flag becomes true if the user's community list
            // contains this id.
            fillViews(container, false);
            // The server copy replaces the field and the screen is rendered again. The getView
            // check skips touching the overlay when the reply arrives after the view is gone.
            RetrofitApiWrapper.getInstance().getContainerJoined(container.getId(), new RestCallback<Container>() {
                @Override
                public void onSuccess(Container container) {
                    if(getView() != null)
                        loadingFl.setVisibility(View.GONE);
                    // Qualified because the callback parameter shadows the field of the same name.
                    CommunityProfileDialogFragment.this.container = container;
                    fillViews(CommunityProfileDialogFragment.this.container, false);
                }

                @Override
                public void onError(int errorcode, String message) {
                    if(getView() != null)
                        loadingFl.setVisibility(View.GONE);
                }

                @Override
                public void onNetworkError(Throwable t) {
                    Log.e(TAG, String.valueOf(t.getMessage()));
                }
            });
            //check connections
            RetrofitApiWrapper.getInstance().getMutualConnections(community.getId(), new RestCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> result) {
                    if(getView() != null)
                        loadingFl.setVisibility(View.GONE);

                    // The result is cached in App.data as well as shown here.
                    App.data.setCommunityConnectionsDialogCache(result);
                    // addItems followed by notifyDataSetChanged fires the observer set up in
                    // initResources. For example, 3 users show the row with count "3"; an empty
                    // list hides the row and sets the count to "0".
                    mConnectionsAdapter.addItems(result);
                    mConnectionsAdapter.notifyDataSetChanged();
                    mConnectionsCountTv.setText(String.valueOf(result.size()));

                }

                @Override
                public void onError(int errorcode, String message) {
                    if(getView() != null)
                        loadingFl.setVisibility(View.GONE);
                    Log.e(TAG, message);
                }

                @Override
                public void onNetworkError(Throwable t) {
                    if(getView() != null)
                        loadingFl.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Does nothing once the view is destroyed, because async callbacks can call it late. hasLeft
     * is true only after a successful leave, and it forces the joined flag off for communities the
     * user still lists locally.
     */
    private void fillViews(final Container community, boolean hasLeft){
        if(getView() == null)
            return;
        titleTv.setText(community.getName());
        mConnectionsTitleTv.setText(App.data.getTranslation().communityDetailsConnectionsTitle);

        // The joined flag is rewritten only when the id is among the user's communities. For
        // example, id 42 listed with hasLeft true gives hasJoined false; an unlisted id keeps the
        // flag the server sent.
        for (int id : App.data.getUserCommunities().getAllCommunitiesIds()) {
            if (id == community.getId()) {
                community.setHasJoined(!hasLeft);
                break;
            }
        }

        // The on text is the label for members and the off text is the label for non-members; the
        // checked state set further down selects between them.
        swipebtn.setTextOn(App.data.getTranslation().communityDetailsFooterButtonMeetMembers);
        swipebtn.setTextOff(App.data.getTranslation().communitiesCommunitiesJoinButtonJoin);
        UIUtils.setBackgroundDrawableGlobalTint(swipebtn);
        swipebtn.setTextColor(UIUtils.getCommunityProfileTextColorList());

        ownerTv.setText(App.data.getTranslation().communityDetailsLeaderHeader);
        // An owner id of 0 means no leader, so the header, the leader row and its separator are
        // all hidden.
        if(community.getOwnerId() != 0) {
            ownerTv.setVisibility(View.VISIBLE);
            mLeaderLl.setVisibility(View.VISIBLE);
            afterLeaderSeparator.setVisibility(View.VISIBLE);
            ownerNameTv.setText(community.getOwner().getName());
            // The position line joins the job title and company name with " at " between them.
            ownerPositionTv.setText(community.getOwner().getJobTitle() + " at " + community.getOwner().getCompanyName());
            GlideUtils.loadImage(ownerIv, community.getOwner().getPictureUrl(),  App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
        } else{
            ownerTv.setVisibility(View.GONE);
            mLeaderLl.setVisibility(View.GONE);
            afterLeaderSeparator.setVisibility(View.GONE);
        }

        // The listener checks the owner id again at tap time before opening the leader's profile
        // from the bottom.
        mLeaderLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(community.getOwnerId() != 0) {
                    MainFragmentActivity.showNewProfileScreenFromBottom(community.getOwnerId());
                }
            }
        });

        // applyRoles reads the container field, not this method's parameter.
        applyRoles();

        // The current state is read from the code text's visibility: INVISIBLE means hidden. Each
        // tap swaps the text and the mask image and flips the button label. INVISIBLE is used
        // instead of GONE so the row keeps its size.
        mReferenceCodeToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView toggleButton = (TextView) v;
                if(mReferenceCodeTv.getVisibility() == View.INVISIBLE){
                    toggleButton.setText(App.data.getTranslation().communityProfileReferenceCodeToggleHide);
                    mReferenceCodeTv.setVisibility(View.VISIBLE);
                    mReferenceCodeHidden.setVisibility(View.INVISIBLE);
                } else{
                    toggleButton.setText(App.data.getTranslation().communityProfileReferenceCodeToggleShow);
                    mReferenceCodeTv.setVisibility(View.INVISIBLE);
                    mReferenceCodeHidden.setVisibility(View.VISIBLE);
                }
            }
        });
        mReferenceCodeTitle.setText(App.data.getTranslation().communityProfileReferenceCodeTitle);

        // The tile grid appears only for joined communities that have at least one extension. In
        // every other case the grid is emptied and hidden.
        if((community == null || community.getHasJoined()) && community.getExtensions() != null && !community.getExtensions().isEmpty()){
            Log.d(TAG, "No");
            mTileButtonsGl.setVisibility(View.VISIBLE);
            afterGridSeparator.setVisibility(View.VISIBLE);
            initTileButtons(community.getExtensions());
            swipebtn.setText(App.data.getTranslation().communityDetailsFooterButtonJoin);
        } else{
            Log.d(TAG, "Yes");
            mTileButtonsGl.setVisibility(View.GONE);
            // Clears tiles from an earlier render, for example after leaving, so they cannot still
            // be tapped.
            mTileButtonsGl.removeAllViews();
            afterGridSeparator.setVisibility(View.GONE);
            swipebtn.setText(App.data.getTranslation().communityDetailsFooterButtonSwipe);
        }

        descriptionTitleTv.setText(App.data.getTranslation().communityDetailsDescriptionHeader);
        descriptionTv.setText(App.data.getTranslation().communityDetailsDescriptionPlaceholder);
        // The placeholder is kept when the description is null, empty or whitespace only, per
        // StringUtils.isNotBlank.
        if(community != null && StringUtils.isNotBlank(community.getDescription()))
            descriptionTv.setText(community.getDescription());

        if(community != null) {
            UIUtils.loadCommunityIcon(communityIv, community);
            // The checked state mirrors membership. The bottom separator uses INVISIBLE instead of
            // GONE, so it keeps its space for non-members.
            swipebtn.setChecked(community.getHasJoined());
            bottomSeparator.setVisibility(!community.getHasJoined() ? View.INVISIBLE : View.VISIBLE);
        }

        // Membership is read at tap time, so a join that completed before the tap sends the user
        // to the swipe flow instead of joining again.
        swipebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //SWIPE FRAGMENT
                boolean hasJoined = community.getHasJoined();
                if (hasJoined) {
                    try {
                        // Switches the app to this community: it clears old matches, sets the
                        // current container in App.data and on the logged user, tells the swipe
                        // list to clear, marks the swipe fragment's filter and card stack as
                        // changed, reloads MoreFragment data and selects menu page 0.
                        App.data.getUserMatches().clear();
                        App.data.setContainer(community);
                        App.getInstance().getLoggedUser().setCurrentContainerId(community.getId());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));

                        SwipeFragment.getInstance().communityFilterChanged = true;
                        SwipeFragment.getInstance().cardStackChanged = true;
                        MoreFragment.getInstance().getData();

                        MenuFragment.setCurrentPage(0);

                        // Unwinds the back stack to the swipe, more and menu transactions in that
                        // order. Any exception in the switch is only printed, and the user stays
                        // on this screen.
                        getMainFragmentActivity().popBackStackImmediateToTransactionName(SwipeFragment.TAG, true);
                        getMainFragmentActivity().popBackStackImmediateToTransactionName(MoreFragment.TAG, true);
                        getMainFragmentActivity().popBackStackImmediateToTransactionName(MenuFragment.TAG, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    //join community
                    joinCommunity(community);
                }
            }
        });
    }

    /**
     * Needs a non-null container. Private and password communities (type compared
     * case-insensitively) open the code-entry screen instead of joining directly.
     */
    private void joinCommunity(final Container container){

        Log.d(TAG, "joinCommunity");
        if(container == null)
            return;
        Log.d(TAG, "container.getType(): " + container.getType());
        if(container.getType() != null && (container.getType().equalsIgnoreCase("private") ||
                container.getType().equalsIgnoreCase("password"))){
            Bundle bundle = new Bundle();
            // The code-entry screen receives the id as a string, the type, and the container
            // itself.
            bundle.putString("communityId", String.valueOf(container.getId()));
            bundle.putString("communityType", container.getType());
            bundle.putSerializable("BUNDLE_CONTAINER", container);

            MainFragmentActivity.getInstance().addFragment(
                    new CommunityEnterCodeFragment(), bundle, "FromSwipeView", "Bottom", "Bottom");
        } else {

            // Uses the application context so the broadcasts and toasts in the callbacks still
            // work if the fragment detaches before the reply.
            final Context appContext = getActivity().getApplicationContext();
            // The join request is sent for the id held in the container field.
            RetrofitApiWrapper.getInstance().putContainerJoin(this.container.getId(), new RestCallback<Container>() {
                @Override
                public void onSuccess(Container result) {
                    // On success the joined community becomes the current one for the logged user
                    // and in App.data. Two broadcasts make other screens reload communities and
                    // clear the swipe list, and then the returned copy is rendered.
                    App.getInstance().getLoggedUser().setCurrentContainerId(result.getId());
                    App.data.setContainer(result);

                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("LOCALBROADCAST_COMMUNITY"));
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));

                    container.setHasJoined(true);
                    fillViews(result, false);

                }

                @Override
                public void onError(int errorcode, String message) {
                    // Network errors and error responses both show the same connection-error
                    // toast, and the screen is left as it was.
                    Toast.makeText(appContext, App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onNetworkError(Throwable t) {
                    Toast.makeText(appContext, App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                }
            });
    }
    }

    /**
     * A null container is ignored; otherwise the leave goes through a confirmation dialog.
     */
    private void leaveCommunity(final Container container) {

        if(container == null)
            return;
        leaveConfirmation(container);

    }

    private void leaveConfirmation(final Container container) {
        // The dialog cannot be dismissed by touching outside it. Its title is null, the unjoin
        // text is the message, left is cancel and right confirms.
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        options.setStrings(null, App.data.getTranslation().communitiesConfirmUnjoinTitle, App.data.getTranslation().utilCancel, App.data.getTranslation().communitiesConfirmUnjoinConfirmButton);
        OldAlertDialog dialog = new OldAlertDialog(getContext(), options, new OldAlertDialog.AlertListener() {

            @Override
            public void onRightClicked() {
                // Disables the toggle while the request runs so it cannot be tapped again; an
                // error response enables it again.
                if(swipebtn != null)
                    swipebtn.setEnabled(false);

                final Context appContext = getActivity().getApplicationContext();
                // The leave request is sent for the container field's id, not the dialog's
                // argument.
                RetrofitApiWrapper.getInstance().deleteContainerLeave(CommunityProfileDialogFragment.this.container.getId(), new RestCallback<Container>() {
                    @Override
                    public void onSuccess(Container result) {
                        // On success all cached community lists and matches are dropped, an empty
                        // Container becomes current and the user's current container id is reset
                        // to 0 before the broadcasts.
                        App.data.getUserJoinedContainers().clear();
                        App.data.getUserDiscoverContainers().clear();
                        App.data.getUserMatches().clear();
                        App.data.setContainer(new Container());
                        App.getInstance().getLoggedUser().setCurrentContainerId(0);

                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("LOCALBROADCAST_COMMUNITY"));

                        // hasLeft true forces the joined flag off, so the grid is cleared and the
                        // toggle goes unchecked.
                        fillViews(result, true);

                        // Pops the screen only while still attached, since the reply can arrive
                        // after the user has left.
                        if (getActivity() != null) {
                            getMainFragmentActivity().popBackStack();
                        }
                    }

                    @Override
                    public void onError(int errorcode, String message) {
                        if(swipebtn != null)
                            swipebtn.setEnabled(true);
                        Toast.makeText(appContext, App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        Log.e(TAG, String.valueOf(t.getMessage()));
                    }
                });
            }

            @Override
            public void onLeftClicked() {

            }

        });
        dialog.applyOldAlertDialogOptions();
        dialog.show();
    }

    /**
     * Replaces "<number>" in the title with how many more users the community needs to unlock. The
     * right button goes on to the share picker and the left button does nothing.
     */
    private void showSupportToUnlockDialog(final Community community) {
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setStrings(
                App.data.getTranslation().communitiesSupportPopupTitle.replace("<number>", String.valueOf(community.getUserCountToUnlock())),
                App.data.getTranslation().communitiesSupportPopupMessage,
                App.data.getTranslation().communitiesSupportPopupNoButton,
                App.data.getTranslation().communitiesSupportPopupSupportButton);
        OldAlertDialog dialog = new OldAlertDialog(getContext(), options, new OldAlertDialog.AlertListener() {

            @Override
            public void onRightClicked() {
                showNativeSupportSharePickerDialog(community);
            }

            @Override
            public void onLeftClicked() {


            }

        });
        dialog.applyOldAlertDialogOptions();
        dialog.show();

    }

    private void showNativeSupportSharePickerDialog(final Community community) {
        // The link is the translated prefix with the community id appended; for example, id 7 adds
        // "7" to the prefix. "<name>" in the text is replaced by the community name.
        String url = App.data.getTranslation().communitiesShareCommunityLink + community.getId();
        String title = App.data.getTranslation().communitiesShareSupportedCommunitySocialText.replace("<name>", community.getName());

        // The shared text is two lines, the message first and the link second, sent as plain text
        // through the system chooser.
        String shareBody = title + "\n" + url;
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        getContext().startActivity(Intent.createChooser(sharingIntent, "Title"));
    }


    /**
     * Handle button visibility based on roles
     * 1. If you are the owner and the community is private : handle refercode
     */
    public void applyRoles() {
        // Only ever reveals the reference-code rows, for the logged-in owner of a private
        // community (type compared case-insensitively). For everyone else their visibility comes
        // from the layout or an earlier call.
        if (container.getOwner() != null &&
                App.getInstance().getLoggedUser().getId().equals(container.getOwner().getId())) {
            if (container.getType().equalsIgnoreCase("private")) {
                mReferenceCodeLl.setVisibility(View.VISIBLE);
                mReferenceCodeTextLl.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the keyboard only while attached to an activity, and then pops the fragment manager's
     * back stack.
     */
    public void dismiss() {
        // Hide keyboard first
        if (getActivity() != null) {

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            hideKeyboard();
        }

        getFragmentManager().popBackStack();
    }

    public CommunityFilterDialogFragment getParentDialog() {
        return parentDialog;
    }
    /**
     * Clearing first means repeated renders rebuild the grid instead of adding tiles on top of the
     * old ones.
     */
    private void initTileButtons(List<Extension> extensionList) {
        try{
            mTileButtonsGl.removeAllViews();
        }catch(Exception e){
            e.printStackTrace();
        }


        // Removes setting extensions with layout badge_scan from the passed list itself. i--
        // rechecks the slot the next item shifts into: for [a, badge, badge, b], both badges are
        // removed and [a, b] remains.
        for (int i = 0; i < extensionList.size(); i++){
            if(extensionList.get(i).getType().equalsIgnoreCase("setting") &&
                    extensionList.get(i).getLayout().equalsIgnoreCase("badge_scan")){
                extensionList.remove(i);
                i--;
            }
        }

        for (final Extension button : extensionList) {
            // Stops building tiles if the fragment detaches partway, because inflating needs a
            // context.
            if(getContext() == null){
                return;
            }
            LinearLayout buttonView = (LinearLayout) LayoutInflater.from(getContext()).inflate(
                    R.layout.item_community_tile_button, null);
            final ImageView imageView = buttonView.findViewById(R.id.tile_image_iv);
            final TextView textView = buttonView.findViewById(R.id.tile_text_tv);

            // Without an icon URL, the tile uses a bundled drawable looked up by the icon name;
            // otherwise it loads the remote URL.
            if (TextUtils.isEmpty(button.getIconUrl())) {
                GlideUtils.loadImage(imageView, TileDrawables.getInstance().getDrawableWithName(
                        button.getIcon()), App.IMAGE_TRANSFORM_TYPE.NONE, true);
            } else {
                GlideUtils.loadImage(imageView, button.getIconUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }

            textView.setText(button.getName());
            // Names of 11 or more characters drop to text size 11. For example, "Information" (11
            // characters) shrinks and "Schedule" (8 characters) keeps the layout size.
            if(textView.getText().length()>=11) {
                textView.setTextSize(11);
            }

            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    String type = button.getType();
                    // The switch matches "native" and "web" exactly (case-sensitive), unlike the
                    // layout checks inside it; any other type does nothing on tap.
                    switch (type) {
                        case "native":
                            Bundle bundle = new Bundle();
                            if (button.getLayout().equalsIgnoreCase("list")) {
                                // A native list whose url is "load_from_community" opens the
                                // member list for this community. Any other list url opens a list
                                // view that loads from that url.
                                if(button.getUrl().equalsIgnoreCase("load_from_community")){
                                    bundle.putInt("community_id", container.getId());
                                    TileButtonMemberListFragment fragment = new TileButtonMemberListFragment();
                                    getMainFragmentActivity().addFragment(fragment, bundle, TAG, "Right", "Right");
                                } else{
                                    bundle.putString("url", button.getUrl());
                                    TileButtonListViewFragment fragment = new TileButtonListViewFragment();
                                    getMainFragmentActivity().addFragment(fragment, bundle, TAG, "Right", "Right");
                                }
                                // Returns so that list layouts do not also fall through to
                                // ListExpandedFragment below.
                                return;
                            }

                            // All other native layouts open the expanded list, which receives the
                            // layout, type, url, name and community id.
                            bundle.putString("layout", button.getLayout());
                            bundle.putString("type", button.getType());
                            bundle.putString("url", button.getUrl());
                            bundle.putString("name", button.getName());
                            bundle.putInt("community_id", container.getId());

                            ListExpandedFragment fragment = new ListExpandedFragment();
                            getMainFragmentActivity().addFragment(fragment, bundle, TAG, "Right", "Right");
                            break;
                        case "web":
                            // Web tiles act only when their layout is webview; Utils handles the
                            // link under this fragment's tag.
                            if (button.getLayout().equalsIgnoreCase("webview")) {
                                Utils.handleLinkClicks(button.getUrl(), button.getName(), TAG, false);
                            }
                            break;
                    }
                }
            });
            mTileButtonsGl.addView(buttonView);
        }


    }

    @Override
    protected void bindView(View view) {
        // The close-button container, not the image inside it, takes the tap and routes it to
        // onBackClick, which calls dismiss.
        scrollView = view.findViewById(R.id.scrollView);

        mCommunityCloseIbtnContainer = view.findViewById(R.id.community_close_ibtn_container);
        mCommunityCloseIbtnContainer.setOnClickListener((view1) -> onBackClick(view1));
    }

    @Override
    public int getLayoutResource() {
        return R.layout.dialog_fragment_community_profile;
    }
}
