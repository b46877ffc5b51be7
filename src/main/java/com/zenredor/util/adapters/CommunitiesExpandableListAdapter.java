/*
 * Backs an expandable list of communities, normally with two groups built from App.data: the
 * user's communities at index 0 and recommended ones at index 1. setList can replace these with a
 * single supplied group. Each child row has a toggle whose effect depends on its group and on
 * displayAsSwipingFilter. In filter mode a group-0 toggle picks the swipe-active joined community
 * and notifies the registered CommunityFilterChangedListener. Other toggles join or leave through
 * RetrofitApiWrapper, and leaving first needs confirmation in a dialog, which can also move the
 * swipe-active community. Out-of-range lookups fall back to an empty list, null or -1 instead of
 * throwing.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.Community.CommunityEnterCodeFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.model.Community;
import com.zenredor.util.model.CommunityList;
import com.zenredor.util.model.User;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;

public class CommunitiesExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Each value equals the group index its list occupies, and the click handler uses it to index
     * getGroup.
     */
    public enum ListType {
        MY_COMMUNITIES(0),
        RECOMMENDED_COMMUNITIES(1);

        public int value;

        ListType(int value) {
            this.value = value;
        }
    }

    public enum ListState {
        NORMAL(0),
        SEARCH(1);

        public int value;

        ListState(int value) {
            this.value = value;
        }
    }

    private Context mContext;
    /**
     * The order matters: the index of a group must match ListType.value for child binding and
     * click lookups to agree.
     */
    private ArrayList<CommunityList> groupList = new ArrayList<CommunityList>();
    /**
     * When true, rows in group 0 act as swipe-filter selectors instead of join/leave buttons.
     */
    private boolean displayAsSwipingFilter;
    private ListState listState = ListState.NORMAL;

    private CommunityFilterChangedListener mCommunityFilterChangedListener;

    public CommunitiesExpandableListAdapter(Context context, boolean displayAsSwipingFilter) {
        this.mContext = context;
        this.displayAsSwipingFilter = displayAsSwipingFilter;

        setMyAndRecommendedList();
    }

    /**
     * Rebuilds the two standard groups in a fixed order. If App.data throws, the exception is
     * printed and the list is left cleared or holding only the first group.
     */
    public void setMyAndRecommendedList() {
        setListState(ListState.NORMAL);
        try {
            groupList.clear();
            groupList.add(new CommunityList(App.data.getTranslation().communitiesCommunitiesMyCommunitiesSectionHeader, App.data.getUserCommunities()));
            groupList.add(new CommunityList(App.data.getTranslation().communitiesCommunitiesRecommendedSectionHeader   , App.data.getRecommendedCommunities()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The single group lands at index 0, so getChildView treats its rows as MY_COMMUNITIES.
     */
    public void setList(CommunityList list) {
        try {
            groupList.clear();
            groupList.add(list);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListState(ListState listState) {
        this.listState = listState;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Container getChild(int groupPosition, int childPosition) {
        try {
            // A group index past the end yields an empty CommunityList; any exception from the
            // lookup is caught and turned into null.
            return getGroup(groupPosition).get(childPosition);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        try {
            // Returns -1 when the child cannot be found, because getChild then yields null and the
            // call throws inside the try.
            return getChild(groupPosition, childPosition).getId();

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Get community
        Container community = getChild(groupPosition, childPosition);

        // Viewholder pattern
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            // The inflated layout supplies the name text view, the icon image view and the toggle
            // button that the holder caches.
            view = inflater.inflate(R.layout.list_joined_item_community, null, false);
            holder.nameTv    = view.findViewById(R.id.list_item_event_name_tv);
            holder.imageIv   = view.findViewById(R.id.list_item_community_icon_iv);
            holder.toggleTb  = view.findViewById(R.id.list_item_community_toggle_tb);

            FontContainer.setFont(App.latoRegular, holder.nameTv, holder.toggleTb);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Custom item layout
        holder.nameTv.setText(community.getName());

        // A fresh tag on each bind carries this row's id and list type, so the click handler acts
        // on the right community even after the view is reused.
        Community.CommunityTagHolder tagHolder = new Community.CommunityTagHolder();
        tagHolder.id = community.getId();

        // Toggle Button
        holder.toggleTb.setTextOn(App.data.getTranslation().communitiesCommunitiesJoinButtonJoined);
        holder.toggleTb.setTextOff(App.data.getTranslation().communitiesCommunitiesJoinButtonJoin);
        // In filter mode, group 0 shows swipe labels and is checked only for the swipe-active id.
        // Otherwise it shows join labels and is checked by joined state.
        if (groupPosition == 0) {
            tagHolder.listType = ListType.MY_COMMUNITIES;

            if (displayAsSwipingFilter) {
                holder.toggleTb.setTextOn(App.data.getTranslation().communitiesCommunitiesSwipingButton);
                holder.toggleTb.setTextOff(App.data.getTranslation().communitiesCommunitiesSwipeButton);
                holder.toggleTb.setBackgroundResource(R.drawable.selector_primary_washed_cornered);
                holder.toggleTb.setChecked(community.getId() == App.data.getSwipeActiveCommunityId());

            } else {
                holder.toggleTb.setBackgroundResource(R.drawable.selector_white_cornered_stroked_btn);
                holder.toggleTb.setChecked(community.getHasJoined());
            }

        } else if (groupPosition == 1) {
            // Recommended rows always use the join/joined labels and the stroked background.
            holder.toggleTb.setChecked(community.getHasJoined());
            tagHolder.listType = ListType.RECOMMENDED_COMMUNITIES;

            holder.toggleTb.setBackgroundResource(R.drawable.selector_white_cornered_stroked_btn);
            holder.toggleTb.setTextOn(App.data.getTranslation().communitiesCommunitiesJoinButtonJoined);
            holder.toggleTb.setTextOff(App.data.getTranslation().communitiesCommunitiesJoinButtonJoin);
        }

        holder.toggleTb.setTag(tagHolder);
        // A new listener is attached on each bind and captures this bind's groupPosition.
        holder.toggleTb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final ToggleButton t = (ToggleButton) view;
                // This already holds the new state, since a ToggleButton flips itself before
                // calling its click listener.
                boolean checked = t.isChecked();
                Community.CommunityTagHolder tag = (Community.CommunityTagHolder) view.getTag();

                if (displayAsSwipingFilter && groupPosition == 0) {
                    // Disable all community swipes but the one you're enabling
                    App.data.getUserCommunities().disableAllSwipables();
                    // Every other community is disabled first, so at most this one is enabled.
                    // Unchecking the active row leaves none enabled.
                    App.data.getUserCommunities().enableSwipeById(tag.id, checked);
                    if (mCommunityFilterChangedListener != null && groupPosition == 0) {
                        mCommunityFilterChangedListener.onCommunityFilterChanged();
                    }
                    // Re-binds all rows so the other toggles show their updated checked state.
                    notifyDataSetChanged();
                }
                // The two branches never both run: filter mode on group 0 takes the first branch,
                // and every other case takes this one.
                if (!displayAsSwipingFilter || groupPosition == 1) {
                    // Join/leave

                    Community.CommunityTagHolder tagHolderTmp = (Community.CommunityTagHolder) t.getTag();
                    // The community is found through the list type's value used as a group index,
                    // plus the id. The choice to join or leave uses the stored hasJoined flag, not
                    // the button state.
                    Container tmpCommunity = getGroup(tagHolderTmp.listType.value).getById(tagHolderTmp.id);

                    if (!tmpCommunity.getHasJoined()) {
                        joinCommunity(tmpCommunity);
                    } else {
                        leaveCommunity(tmpCommunity);
                    }
                }
            }
        });

        // Image
        UIUtils.loadCommunityIcon(holder.imageIv, community);

        // Return custom view
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            // Return the number of children in the specified group.
            return getGroup(groupPosition).size();

        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public CommunityList getGroup(int groupPosition) {
        if (groupList.size() > groupPosition) {
            return groupList.get(groupPosition);

        } else {
            return new CommunityList(null);
        }
    }

    @Override
    public int getGroupCount() {
        // Return the number of groups
        return groupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Return the group id for the specified group position
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Set view to inflater from group view
        View view = convertView;
        if (view == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inf.inflate(R.layout.group_item_community_header, null);
        }

        // Update group label
        TextView textView = view.findViewById(R.id.group_item_community_tv);
        textView.setText(getGroup(groupPosition).getName());
        FontContainer.setFont(App.latoRegular, textView);
        return view;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }


    /* ### Make Actions ### */
    private void joinCommunity(Container community) {
        // Validate input
        if (community == null) { return; }

        // If password protected
        if (community.isAlreadyProvidedPassword() == 0) {
            // When isAlreadyProvidedPassword returns 0, the code-entry fragment takes over,
            // receiving the id as a string, the type and the container itself. No server call is
            // made here.
            Bundle args = new Bundle();
            args.putString("communityId"  , String.valueOf(community.getId()));
            args.putString("communityType", community.getType());
            args.putSerializable("BUNDLE_CONTAINER", community);

            CommunityEnterCodeFragment fragment = new CommunityEnterCodeFragment();
            MainFragmentActivity.getInstance().addFragment(fragment, args,"FromSwipeView","Bottom","Bottom");
            return;
        }

        // On success the community is added to the joined containers. Errors are ignored and
        // nothing in this adapter is refreshed.
        RetrofitApiWrapper.getInstance().putContainerJoin(community.getId(), new RestCallback<Container>() {
            @Override
            public void onSuccess(Container response) {
                App.data.getUserJoinedContainers().add(community);
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onNetworkError(Throwable e) {
            }
        });
    }

    private void leaveCommunity(final Container community) {
        if (community == null) { return; }

        // Every leave goes through the confirmation dialog; the server call happens only on its
        // right button.
        leaveConfirmation(community);
    }

    private void leaveConfirmation(final Container community) {
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        // The dialog cannot be dismissed by touching outside it, so the user must pick a button.
        options.setCancelOnTouchOutside(false);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        options.setStrings(
                null,
                App.data.getTranslation().communitiesConfirmUnjoinTitle,
                App.data.getTranslation().utilCancel,
                App.data.getTranslation().communitiesConfirmUnjoinConfirmButton);

        OldAlertDialog dialog = new OldAlertDialog(mContext, options, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                // If the community being left is the one used for swiping, then try setting
                // another joined community as the swiping one
                int firstLeavingCommunityId = App.data.getSwipeActiveCommunity() != null ? App.data.getSwipeActiveCommunity().getId(): App.data.getUserCommunities().getSwipeEnabledCommunitiesIds().isEmpty() ? -1 : App.data.getUserCommunities().getSwipeEnabledCommunitiesIds().get(0);
                // The id compared is the swipe-active community's id if one is set, else the first
                // swipe-enabled id, else -1. With no active community and enabled ids [7, 9],
                // leaving 7 matches.
                if (firstLeavingCommunityId == community.getId()) {
                    CommunityList list = App.data.getUserCommunities();
                    // Disable all swipe communities
                    list.disableAllSwipables();
                    // Enable swipe on first other joined community
                    if (list.size() > 1) {
                        // Picks the first joined community other than the one being left as the
                        // replacement.
                        Container firstOtherJoinedCommunity = list.get(0).getId() != community.getId() ? list.get(0) : list.get(1);
                        // For joined ids [7, 9], leaving 7 picks 9; for [3, 7], leaving 7 picks 3.
                        list.enableSwipeById(firstOtherJoinedCommunity.getId(), true);
                        App.data.setSwipeActiveCommunity(firstOtherJoinedCommunity);

                    } else {
                        // With one or no joined community, none remains for swiping and the active
                        // community is cleared.
                        list.disableAllSwipables();
                        App.data.setSwipeActiveCommunity(null);
                    }

                    // Update cards slider
                    SwipeFragment.getInstance().communityFilterChanged = true;
                    // Both flags are set before setFragment so the swipe screen rebuilds its
                    // filter and cards. This local change happens before the server call and is
                    // not undone if that call fails.
                    SwipeFragment.getInstance().cardStackChanged = true;
                    SwipeFragment.getInstance().setFragment();
                }

                // Make the call
                RetrofitApiWrapper.getInstance().deleteContainerLeave(community.getId(), new RestCallback<Container>() {
                    @Override
                    public void onSuccess(Container response) {
                        // The community leaves the joined containers only after the server
                        // confirms.
                        App.data.getUserJoinedContainers().remove(community);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Server errors are logged under User.TAG; network failures are ignored.
                        Log.e(User.TAG, message);
                    }

                    @Override
                    public void onNetworkError(Throwable e) {
                    }
                });
            }

            @Override
            public void onLeftClicked() {
                // Do Nothing
            }
        });

        // The options must be applied before show for the theme, fonts and strings to take effect.
        dialog.applyOldAlertDialogOptions();
        dialog.show();
    }


    /* ### Threshold Alert ### */
    private void showSupportToUnlockDialog(final Community community) {
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        // The "<number>" placeholder in the title is replaced with the number of users still
        // needed to unlock the community.
        options.setStrings(
                App.data.getTranslation().communitiesSupportPopupTitle.replace("<number>", String.valueOf(community.getUserCountToUnlock())),
                App.data.getTranslation().communitiesSupportPopupMessage,
                App.data.getTranslation().communitiesSupportPopupNoButton,
                App.data.getTranslation().communitiesSupportPopupSupportButton);

        OldAlertDialog dialog = new OldAlertDialog(mContext, options, new OldAlertDialog.AlertListener() {

            @Override
            public void onRightClicked() {
                showNativeSupportSharePickerDialog(community);
            }

            @Override
            public void onLeftClicked() {
                // do nothing
            }
        });

        dialog.applyOldAlertDialogOptions();
        dialog.show();
    }

    private void showNativeSupportSharePickerDialog(Community community) {
        // The link is the translated base string with the id appended; for id 42 the base gets
        // "42" added to its end.
        String shareLink = App.data.getTranslation().communitiesShareCommunityLink + community.getId();
        String shareMessagePre = App.data.getTranslation().communitiesShareSupportedCommunitySocialText;
        // The shared text is the social message with "<name>" replaced by the community name, then
        // a newline and the link.
        String shareMessagePost = shareMessagePre.replace("<name>",community.getName()) + "\n" + shareLink;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, shareMessagePost);
        // Wraps the send intent in the system chooser so the user picks the target app.
        mContext.startActivity(Intent.createChooser(i, "Title of the dialog the system will open"));
    }


    /* ### Internal listeners ### */
    static class ViewHolder {
        /**
         * Views cached per row so reuse skips repeated findViewById calls.
         */
        TextView nameTv;
        ImageView imageIv;
        ToggleButton toggleTb;
    }

    /**
     * Called after a swipe-filter toggle in group 0 has changed which community is enabled.
     */
    public interface CommunityFilterChangedListener {
        void onCommunityFilterChanged();
    }

    /**
     * Passing null stops notifications, since the click handler checks for null first.
     */
    public void setCommunityFilterChanged(CommunityFilterChangedListener communityFilterChanged) {
        mCommunityFilterChangedListener = communityFilterChanged;
    }

}
