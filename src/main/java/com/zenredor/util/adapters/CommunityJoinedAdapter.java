/*
 * Shows the caller-owned list of joined communities, with a toggle checked on the one whose id
 * matches App.data's active swipe community. Tapping another row's toggle makes that community
 * active in App.data, tells the filter listener and redraws, so exactly one toggle stays checked.
 * Tapping elsewhere on a row opens that community's profile fragment, with the Container passed in
 * a Bundle. changingEnabled locks every toggle until the next notifyDataSetChanged.
 */
package com.zenredor.util.adapters;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import at.intros.api.models.Container;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.legacy.BaseAdapterNew;

import java.util.ArrayList;

/**
 * The user's joined communities in the community overlay of the swipe screen. Each row has a
 * switch that makes that community the one being swiped; tapping the row opens the community's
 * profile. While the list is being reloaded (enableChanging(false)) the switches are locked; the
 * next data change unlocks them.
 */
public class CommunityJoinedAdapter extends BaseAdapterNew {

    public interface CommunityFilterChangedListener {
        void onCommunityFilterChanged();
    }

    private final Fragment owner;
    private final ArrayList<Container> containers;
    /**
     * Optional and set after construction; when it is null, the callback is skipped.
     */
    private CommunityFilterChangedListener communityFilterChangedListener;
    private boolean changingEnabled = true;

    /**
     * The list is kept, not copied; the owner refills it in place and notifies the adapter.
     */
    public CommunityJoinedAdapter(Fragment owner, ArrayList<Container> containers) {
        super(owner.getContext());
        this.owner = owner;
        this.containers = containers;
    }

    public void setCommunityFilterChanged(CommunityFilterChangedListener listener) {
        this.communityFilterChangedListener = listener;
    }

    /**
     * Calls the parent's notify directly, because this class's own notifyDataSetChanged would set
     * changingEnabled back to true at once.
     */
    public void enableChanging(boolean enabled) {
        this.changingEnabled = enabled;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Any plain refresh, including the one after a toggle tap, unlocks the toggles, so
        // enableChanging(false) lasts only until the next data change.
        changingEnabled = true;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return containers.size();
    }

    @Override
    public Container getItem(int position) {
        return containers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Toggle texts, background and font are set only when the row is inflated; everything that
        // depends on the row's community is set on every bind below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_joined_item_community, parent, false);
            holder = new ViewHolder();
            holder.nameTv = convertView.findViewById(R.id.list_item_event_name_tv);
            holder.imageIv = convertView.findViewById(R.id.list_item_community_icon_iv);
            holder.toggleTb = convertView.findViewById(R.id.list_item_community_toggle_tb);
            holder.toggleTb.setTextOn(App.data.getTranslation().communitiesCommunitiesSwipingButton);
            holder.toggleTb.setTextOff(App.data.getTranslation().communitiesCommunitiesSwipeButton);
            holder.toggleTb.setBackgroundResource(R.drawable.selector_primary_washed_cornered);
            FontContainer.setFont(App.latoRegular, holder.nameTv, holder.toggleTb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Container container = getItem(position);
        holder.nameTv.setText(container.getName());
        UIUtils.loadCommunityIcon(holder.imageIv, container);

        // The checked state is recomputed on every bind from App.data, not taken from the toggle.
        // The redraw after a tap therefore undoes the toggle's own flip: tapping the active toggle
        // turns it off briefly, and the rebind turns it back on.
        holder.toggleTb.setChecked(container.getId() == App.data.getSwipeActiveCommunityId());
        holder.toggleTb.setEnabled(changingEnabled);
        holder.toggleTb.setOnClickListener(v -> {
            // Always ends with exactly one community swiped: tapping the active one keeps it.
            if (container.getId() != App.data.getSwipeActiveCommunityId()) {
                App.data.setSwipeActiveCommunity(container);
                if (communityFilterChangedListener != null) {
                    communityFilterChangedListener.onCommunityFilterChanged();
                }
            }
            // Redrawing every row unchecks the previously active community and unlocks the
            // toggles.
            notifyDataSetChanged();
        });

        // Set on every bind so that a reused row opens the profile of the community it now shows.
        convertView.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putSerializable("container", container);
            ((MainFragmentActivity) owner.getActivity()).addFragment(new CommunityProfileDialogFragment(), args, CommunityProfileDialogFragment.class.getName(), "Right", "Right");
        });
        return convertView;
    }

    static class ViewHolder {
        TextView nameTv;
        ImageView imageIv;
        ToggleButton toggleTb;
    }
}
