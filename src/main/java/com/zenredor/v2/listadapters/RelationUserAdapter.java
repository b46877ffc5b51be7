/*
 * Binds a list of RelationNew entries into rows showing a picture, a name, an optional headline
 * and a separator line. The list and the click listener are both fixed at construction. A row tap
 * passes that row's RelationNew to the listener; if the listener is null, taps do nothing.
 */
package com.zenredor.v2.listadapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.v2.model.RelationNew;

import java.util.List;

/**
 * Shows the relation users of one relationship in
 * {@link RelationshipOnProfileAdapter}
 */
public class RelationUserAdapter extends RecyclerView.Adapter<RelationUserAdapter.RelationViewHolder> {

	private final List<RelationNew> relationList;
	/**
	 * This may be null; the click handler checks it before each call.
	 */
	private final ItemClickListener<RelationNew> itemClickListener;

	public RelationUserAdapter(List<RelationNew> relationList, ItemClickListener<RelationNew> itemClickListener) {
		this.relationList = relationList;
		this.itemClickListener = itemClickListener;
	}

	@NonNull
	@Override
	public RelationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v =
			LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_details_relation_item, parent, false);
		return new RelationViewHolder(v);
	}


	@Override
	public void onBindViewHolder(@NonNull RelationViewHolder holder, int position) {
		RelationNew rn = relationList.get(position);
		// The image loads only for a non-empty URL; otherwise the placeholder is shown.
		if (rn.getPictureUrl() != null && rn.getPictureUrl().length() != 0) {
			// Both branches use the same big rounded-corner transform, so the placeholder and the
			// photo get the same shape.
			GlideUtils.loadImage(holder.relationImageView, rn.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, true);
		} else {
			GlideUtils.loadImage(holder.relationImageView, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, true);
		}
		holder.relationNameTextView.setText(rn.getName());
		// An empty or null headline hides the view; a non-empty one makes it visible again when
		// the holder is rebound.
		if (rn.getHeadline() != null && rn.getHeadline().length() != 0) {
			// Presence is tested on the raw headline, but the formatted headline is the text that
			// gets displayed.
			holder.relationHeadlineTextView.setText(rn.getFormattedHeadline());
			holder.relationHeadlineTextView.setVisibility(View.VISIBLE);
		} else{
			holder.relationHeadlineTextView.setVisibility(View.GONE);
		}
		// A new listener is set on every bind, so a recycled row forwards its current entry rather
		// than the one it showed before.
		holder.itemRootViewFl.setOnClickListener(view -> {
			if (itemClickListener != null) {
				itemClickListener.onItemClick(rn);
			}
		});

		// Only the last row hides its separator.
		holder.separateLineInner.setVisibility(position + 1 == getItemCount() ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getItemCount() {
		return relationList.size();
	}

	/**
	 * The holder is static, so it holds no reference to the adapter; the click wiring is done in
	 * onBindViewHolder instead.
	 */
	public static class RelationViewHolder extends RecyclerView.ViewHolder {
		private final ConstraintLayout itemRootViewFl;
		private final ImageView relationImageView;
		private final TextView relationNameTextView;
		private final TextView relationHeadlineTextView;

		private final View separateLineInner;

		public RelationViewHolder(@NonNull View itemView) {
			super(itemView);
			itemRootViewFl = itemView.findViewById(R.id.item_represent_fl);
			relationImageView = itemView.findViewById(R.id.item_represent_iv);
			relationNameTextView = itemView.findViewById(R.id.item_relation_name_tv);
			relationHeadlineTextView = itemView.findViewById(R.id.item_relation_headline_tv);
			separateLineInner = itemView.findViewById(R.id.separate_line_relation_inner);
		}
	}
}
