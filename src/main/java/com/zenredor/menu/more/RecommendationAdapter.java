/*
 * Shows a list of users as rows with a name, a headline, an avatar and an arrow, and reports row
 * taps to a listener by position. The list, inflater and listener come in through the constructor.
 * onCreateViewHolder inflates one row layout, and ViewHolder looks up its child views once.
 * onBindViewHolder then fills those views from the User at the given position. setUserList swaps
 * the backing list, but the RecyclerView is not told about the change.
 */
package com.zenredor.menu.more;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.lists.ListExpandedAdapter;

import java.util.ArrayList;
import java.util.List;

public class RecommendationAdapter extends RecyclerView.Adapter<RecommendationAdapter.ViewHolder> {

    public final static String TAG = "com.zenredor.menu.more.RecommendationAdapter";
    private List<User> userList = new ArrayList<>();
    private LayoutInflater mInflater;
    private ListExpandedAdapter.OnListExpandedAdapterListener onListExpandedAdapterListener;
    ArrayList<String> previousStartName = new ArrayList<>();
    private String layout;

    /**
     * Keeps the given list reference, so later changes to that list show up after the caller
     * notifies the adapter.
     */
    public RecommendationAdapter(Context context, List<User> userList, String layout, ListExpandedAdapter.OnListExpandedAdapterListener onListExpandedAdapterListener) {
        this.mInflater = LayoutInflater.from(context);
        this.layout = layout;
        this.userList = userList;
        this.onListExpandedAdapterListener = onListExpandedAdapterListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommendation, parent, false);
        return new RecommendationAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Rows are recycled, so both text views are made visible again first; otherwise a row
        // hidden for an earlier user would stay hidden.
        holder.itemExpandedListTopTv.setVisibility(View.VISIBLE);
        holder.itemExpandedListMiddleTv.setVisibility(View.VISIBLE);

        // A null or empty name hides the top line instead of showing blank text; the headline
        // below follows the same rule.
        if(userList.get(position).getName() != null && userList.get(position).getName().length() != 0) {
            holder.itemExpandedListTopTv.setText(userList.get(position).getName());
        } else {
            holder.itemExpandedListTopTv.setVisibility(View.GONE);
        }

        if(userList.get(position).getHeadline() != null && userList.get(position).getHeadline().length() != 0) {
            holder.itemExpandedListMiddleTv.setText(userList.get(position).getHeadline());
        } else {
            holder.itemExpandedListMiddleTv.setVisibility(View.GONE);
        }

        // A user whose id is -1 gets no arrow; any other id shows it.
        if(userList.get(position).getId() == -1) {
            holder.itemExpandedListArrowIv.setVisibility(View.GONE);
        } else {
            holder.itemExpandedListArrowIv.setVisibility(View.VISIBLE);
        }

        // The click reports the position this row was bound at, and the listener receives that
        // index rather than the User.
        holder.itemExpandedListFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListExpandedAdapterListener.onItemPressed(position);
            }
        });

        int imageSize = App.getInstance().getResources().getDimensionPixelSize(R.dimen.list_avatar_size);
        float cornerRadius = App.getInstance().getResources().getDimensionPixelSize(R.dimen.list_avatar_corner_radius);
        // A non-empty picture URL is loaded with rounded corners; a null or empty one falls back
        // to the placeholder drawable cropped to a circle.
        if(!TextUtils.isEmpty(userList.get(position).getPictureUrl()))
            GlideUtils.loadImage(holder.itemExpandedListIv, userList.get(position).getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
        else
            GlideUtils.loadImage(holder.itemExpandedListIv, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
    }

    /**
     * Holds the five row views, found once when the row is created so each bind reuses them
     * instead of searching the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemExpandedListTopTv;
        TextView itemExpandedListMiddleTv;
        FrameLayout itemExpandedListFl;
        ImageView itemExpandedListIv;
        ImageView itemExpandedListArrowIv;

        public ViewHolder(View v) {
            super(v);
            bindView(v);
        }
        protected void bindView(View v) {
            itemExpandedListTopTv = v.findViewById(R.id.item_expanded_list_top_tv);
            itemExpandedListMiddleTv = v.findViewById(R.id.item_expanded_list_middle_tv);
            itemExpandedListFl = v.findViewById(R.id.item_expanded_list_fl);
            itemExpandedListIv = v.findViewById(R.id.item_expanded_list_iv);
            itemExpandedListArrowIv = v.findViewById(R.id.item_expanded_list_arrow_iv);
        }
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Follows List.get, so an index outside 0 to size-1 throws.
     */
    public User getItem(int index) {
        return userList.get(index);
    }

    /**
     * Only replaces the reference; the caller must call a notify method for the RecyclerView to
     * redraw.
     */
    public void setUserList(List<User> items) {
        userList = items;
    }

    public interface OnListExpandedAdapterListener {
        void onItemPressed(int index);
    }
}
