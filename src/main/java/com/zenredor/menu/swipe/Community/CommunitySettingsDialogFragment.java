/*
 * Shows a full-width settings sheet, anchored to the bottom of the screen, for one community
 * opened from a CommunityProfileDialogFragment. The constructor sets up the window and calls init,
 * which hides options by the user's role, the white-label flag and the joined state, then wires
 * each action. Leaving is handed to a LeaveCommunityListener, and inviting opens a share dialog.
 * Deactivating chains a confirm dialog, a delete request and a success dialog. On success, the
 * swipe target may be reassigned in the shared community list and SwipeFragment refreshed, after
 * which this sheet, its parent and the parent's own parent dialog are closed.
 */
package com.zenredor.menu.swipe.Community;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;
import at.intros.api.models.MessageReturn;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.Properties;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.model.CommunityList;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

/**
 * Holds the community and the parent profile dialog so that the deactivate flow can close the
 * whole chain of dialogs.
 */
public class CommunitySettingsDialogFragment extends Dialog {

    View mInviteNetwork, mCancel, mDeactivate, mLeaveCommunity;
    TextView mInviteNetworkText, mCancelText, mDeactivateText, mLeaveText;

    private Container mCommunity;
    private Context mContext;
    private LeaveCommunityListener leaveCommunityListener;
    private CommunityProfileDialogFragment mParentDialog;

    /**
     * _community has to be non-null, since init reads it at once. parentDialog, and its own parent
     * dialog, have to be non-null by the time a deactivation succeeds, since showSuccessDialog
     * dismisses both.
     */
    public CommunitySettingsDialogFragment(CommunityProfileDialogFragment parentDialog, Context _context, Container _community) {
        super(_context, R.style.DialogPopupStyle);
        mContext = _context;
        mCommunity = _community;
        mParentDialog = parentDialog;
        // setContentView has to come before init, because init's findViewById calls search this
        // content.
        setContentView(R.layout.dialog_fragment_community_settings);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final WindowManager.LayoutParams windowLayout = getWindow().getAttributes();
        //full width, anchored to the bottom of the screen
        windowLayout.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(windowLayout);

        // Views are looked up and configured during construction, so a new instance is ready to
        // show.
        init();
    }

    public void init() {
        //Find elements
        mInviteNetwork = findViewById(R.id.invite_network);
        mCancel = findViewById(R.id.cancel);
        mDeactivate = findViewById(R.id.deactivate_community);
        mLeaveCommunity = findViewById(R.id.leave_community);

        mInviteNetworkText = findViewById(R.id.invite_network_text);
        mCancelText = findViewById(R.id.cancel_text);
        mDeactivateText = findViewById(R.id.deactivate_community_text);
        mLeaveText = findViewById(R.id.leave_community_text);

        applyRoles();

        // White-label builds hide the invite option.
        if(Properties.getInstance().IS_APP_WHITE_LABEL){
            mInviteNetwork.setVisibility(View.GONE);
        }else{
            mInviteNetwork.setVisibility(View.VISIBLE);
        }

        // Leave is offered only for communities the user has joined.
        if(mCommunity.getHasJoined()){
            mLeaveCommunity.setVisibility(View.VISIBLE);
        }else{
            mLeaveCommunity.setVisibility(View.GONE);
        }

        //Add click listeners
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mInviteNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                CommunityShareDialogFragment communityShareDialogFragment = new CommunityShareDialogFragment(mContext, mCommunity);
                // The <community_name> placeholder in the translated message is replaced with this
                // community's name.
                communityShareDialogFragment.setMessage(App.getInstance().data.getTranslation().communitiesInviteNetworkMessage.replace("<community_name>", mCommunity.getName()));
                communityShareDialogFragment.setJustCreated(false);
                communityShareDialogFragment.show();
            }
        });
        mLeaveCommunity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setLeaveCommunityListener has to be called before this option is tapped;
                // otherwise this call throws a NullPointerException.
                leaveCommunityListener.clickedLeaveCommunity(mCommunity);
                dismiss();
            }
        });
        mDeactivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This sheet closes first; the confirm dialog is built on mContext rather than on
                // this dialog.
                dismiss();
                showConfirmDialog();
            }
        });

        //Apply Translations
        mInviteNetworkText.setText(App.getInstance().data.getTranslation().communitiesInviteNetwork);
        mCancelText.setText(App.getInstance().data.getTranslation().communitiesAlertCancel);
        mDeactivateText.setText(App.getInstance().data.getTranslation().communityDetailsDeactivateCommunity);
        mLeaveText.setText(App.getInstance().data.getTranslation().communityDetailsActionSheetLeaveCommunity);
    }

    @Override
    public void dismiss() {
        // Forces the soft keyboard hidden on the owning activity before closing; without an owner
        // activity, the dialog simply dismisses.
        if (getOwnerActivity() != null) {
            getOwnerActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (getOwnerActivity() instanceof MainFragmentActivity) {
                ((MainFragmentActivity) getOwnerActivity()).hideKeyboard();
            }
        }
        super.dismiss();
    }

    private void applyRoles() {

        //Remove option if you didn't create the community
        if (App.getInstance().hasUser() && mCommunity.getOwner() != null && !mCommunity.getOwner().getId().equals(App.getInstance().getLoggedUser().getId()) || mCommunity.getOwner() == null) {
            mDeactivate.setVisibility(View.GONE);
        }
    }

    private void showConfirmDialog() {
        //[THEME OPTIONS START]
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        // Tapping outside cannot close the prompt, so only its buttons end it.
        options.setCancelOnTouchOutside(false);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        options.setStrings(null, App.getInstance().data.getTranslation().communityDetailsDeactivateAlertTitle, App.getInstance().data.getTranslation().utilCancel, App.getInstance().data.getTranslation().utilYes);
        //[THEME OPTIONS END]
        OldAlertDialog request = new OldAlertDialog(mContext, options, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                // Only onRightClicked sends the delete request. On error or network failure
                // nothing is shown, and this sheet has already closed.
                RetrofitApiWrapper.getInstance().deleteContainer(mCommunity.getId(), new RestCallback<MessageReturn>() {
                    @Override
                    public void onSuccess(MessageReturn mr) {
                        showSuccessDialog();
                    }

                    @Override
                    public void onError(int errorCode, String errorDescription) {

                    }

                    @Override
                    public void onNetworkError(Throwable t) {

                    }
                });
            }

            @Override
            public void onLeftClicked() {

            }
        });
        request.applyOldAlertDialogOptions();
        request.show();
    }

    private void showSuccessDialog() {
        //[THEME OPTIONS START]
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        // The success prompt passes an empty string where the confirm prompt passes the cancel
        // text.
        options.setStrings(null, App.getInstance().data.getTranslation().communityDetailsDeactivateAlertConfirmation, "", App.getInstance().data.getTranslation().utilOk);
        //[THEME OPTIONS END]
        OldAlertDialog request = new OldAlertDialog(mContext, options, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                int toSwipeId;
                // toSwipeId is the active community's id; failing that, the first swipe-enabled
                // id; failing that, -1.
                if (App.getInstance().data.getSwipeActiveCommunity() != null){
                    toSwipeId = App.data.getSwipeActiveCommunity().getId();
                }else{
                    // When no community is active, the first swipe-enabled id is used, or none.
                    toSwipeId = App.data.getUserCommunities().getSwipeEnabledCommunitiesIds().isEmpty() ? -1 : App.data.getUserCommunities().getSwipeEnabledCommunitiesIds().get(0);
                }

                // A new target is picked only when the deleted community was the swipe target. For
                // example, with list ids [4, 9], deleting 4 picks 9 and deleting 9 picks 4; with
                // one entry, the active community is cleared.
                if (toSwipeId == mCommunity.getId()) {
                    CommunityList comList = App.data.getUserCommunities();
                    comList.disableAllSwipables();

                    //We have more than default community can swipe
                    if (comList.size() > 1) {
                        // The first community other than the one being deleted is swiped next.
                        Container swipeC = comList.get(0).getId() != mCommunity.getId() ? comList.get(0) : comList.get(1);
                        comList.enableSwipeById(swipeC.getId(), true);
                        App.data.setSwipeActiveCommunity(swipeC);
                        //default
                    } else {
                        comList.disableAllSwipables();
                        App.data.setSwipeActiveCommunity(null);
                    }
                    // Both flags are raised before setFragment is called on the swipe screen.
                    SwipeFragment.getInstance().communityFilterChanged = true;
                    SwipeFragment.getInstance().cardStackChanged = true;
                    SwipeFragment.getInstance().setFragment();
                }

                // Closes this dialog, the profile dialog and the profile's parent dialog, whether
                // or not the swipe target changed.
                dismiss();
                mParentDialog.dismiss();
                mParentDialog.getParentDialog().dismiss();
            }

            @Override
            public void onLeftClicked() {

            }
        });
        request.applyOldAlertDialogOptions();
        request.show();
    }

    /**
     * Has to be called before the leave option is tapped.
     */
    public void setLeaveCommunityListener(LeaveCommunityListener leaveCommunityListener) {
        this.leaveCommunityListener = leaveCommunityListener;
    }

    /**
     * Implemented by the opener, which carries out the leave; this dialog only reports which
     * community was chosen, then closes.
     */
    public interface LeaveCommunityListener {
        void clickedLeaveCommunity(Container community);
    }
}
