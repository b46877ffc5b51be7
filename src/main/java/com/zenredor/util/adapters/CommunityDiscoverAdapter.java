/*
 * Lists communities from a caller-owned list in reusable rows, each with a Join toggle. The toggle
 * is checked and locked when App.data's joined list already holds that community's id. A tap
 * undoes the toggle's own check, then either opens the code screen with the community's details or
 * sends a join request. On success, the community is added to the joined list and the listener
 * receives the row position and the community.
 */
package com.zenredor.util.adapters;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.Community.CommunityEnterCodeFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.legacy.BaseAdapterNew;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;

/**
 * Communities the user can join (recommended ones, or search results) with a Join button. A
 * community that asks for a code opens the code screen; any other is joined at once and added to
 * the user's joined communities, and the listener is told.
 */
public class CommunityDiscoverAdapter extends BaseAdapterNew {

    private static final String TAG = CommunityDiscoverAdapter.class.getSimpleName();

    public interface OnCommunityDiscoverListener {
        void onJoinPressed(int position, Container containers);
    }

    private final Fragment owner;
    private final ArrayList<Container> containers;
    private final OnCommunityDiscoverListener listener;

    /**
     * The list is kept, not copied; the owner refills it in place and notifies the adapter.
     */
    public CommunityDiscoverAdapter(Fragment owner, ArrayList<Container> containers, OnCommunityDiscoverListener listener) {
        super(owner.getContext());
        this.owner = owner;
        this.containers = containers;
        this.listener = listener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views and the toggle's fixed texts, background and font are set up only when a row is
        // first inflated; reused rows get them back through the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_joined_item_community, parent, false);
            holder = new ViewHolder();
            holder.nameTv = convertView.findViewById(R.id.list_item_event_name_tv);
            holder.imageIv = convertView.findViewById(R.id.list_item_community_icon_iv);
            holder.toggleTb = convertView.findViewById(R.id.list_item_community_toggle_tb);
            holder.toggleTb.setTextOn(App.data.getTranslation().communitiesCommunitiesJoinButtonJoined);
            holder.toggleTb.setTextOff(App.data.getTranslation().communitiesCommunitiesJoinButtonJoin);
            holder.toggleTb.setBackgroundResource(R.drawable.selector_white_cornered_stroked_btn);
            FontContainer.setFont(App.latoRegular, holder.nameTv, holder.toggleTb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Container container = getItem(position);
        holder.nameTv.setText(container.getName());
        UIUtils.loadCommunityIcon(holder.imageIv, container);

        boolean joined = isJoined(container);
        holder.toggleTb.setChecked(joined);
        // Leaving is done from the community's settings, not here.
        holder.toggleTb.setEnabled(!joined);
        // The listener is replaced on every bind so that a reused row joins the community it now
        // shows. Because the automatic check is undone, the row reads Joined only after it is
        // bound again with the community in the joined list; a failed request leaves it unchecked
        // and tappable.
        holder.toggleTb.setOnClickListener(v -> {
            ((ToggleButton) v).setChecked(false);
            joinCommunity(position, container);
        });
        return convertView;
    }

    /**
     * Matches by id rather than by object, so a separate Container object for the same community
     * still counts as joined; the whole joined list is scanned for each row.
     */
    private boolean isJoined(Container container) {
        for (Container joined : App.data.getUserJoinedContainers()) {
            if (joined.getId() == container.getId()) return true;
        }
        return false;
    }

    private void joinCommunity(final int position, final Container container) {
        // A community behind a code is joined on the code screen.
        if (container.isAlreadyProvidedPassword() == 0) {
            // The code screen gets the id as a string, the type and the whole Container; no join
            // request is sent from here.
            Bundle args = new Bundle();
            args.putString("communityId", String.valueOf(container.getId()));
            args.putString("communityType", container.getType());
            args.putSerializable("BUNDLE_CONTAINER", container);
            ((MainFragmentActivity) owner.getActivity()).addFragment(new CommunityEnterCodeFragment(), args, "FromSwipeView", "Bottom", "Bottom");
            return;
        }

        // The container and position are the ones captured when the row was bound.
        RetrofitApiWrapper.getInstance().putContainerJoin(container.getId(), new RestCallback<Container>() {
            @Override
            public void onSuccess(Container response) {
                // Checked again on success so that two quick taps, or a join made elsewhere in the
                // meantime, do not add the community twice.
                if (!isJoined(container)) {
                    App.data.getUserJoinedContainers().add(container);
                }
                // The adapter redraws nothing itself; this callback is the only notice of the
                // join.
                if (listener != null) {
                    listener.onJoinPressed(position, container);
                }
            }

            @Override
            public void onError(int code, String message) {
                // Failures are only logged; nothing is shown and the joined list stays unchanged.
                Log.e(TAG, "Joining " + container.getId() + " failed: " + message);
            }

            @Override
            public void onNetworkError(Throwable t) {
                Log.e(TAG, "Joining " + container.getId() + " failed", t);
            }
        });
    }

    static class ViewHolder {
        TextView nameTv;
        ImageView imageIv;
        ToggleButton toggleTb;
    }
}
