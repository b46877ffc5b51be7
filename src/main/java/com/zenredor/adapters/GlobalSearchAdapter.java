/*
 * Shows User search results in a RecyclerView, one row per user, and passes row taps to an
 * optional listener. onBindViewHolder takes the user at the row's position and hands it to
 * ViewHolder.setData, which fills in the name, headline, avatar, location texts and connection
 * icon. Each optional text is hidden when empty. Every branch sets visibility both ways because a
 * recycled holder still carries the previous row's state.
 */
package com.zenredor.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.ConnectionStatus;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchAdapter extends RecyclerView.Adapter<GlobalSearchAdapter.ViewHolder> {

	/**
	 * The constructor replaces this empty list with the caller's list and keeps a reference to it,
	 * so later changes the caller makes to that list show up in getItemCount and binding.
	 */
	private List<User> searchResults = new ArrayList<>();
	private OnUserClickedListener onUserClickedListener;

	public GlobalSearchAdapter(List<User> searchResults, OnUserClickedListener onUserClickedListener) {
		this.searchResults = searchResults;
		this.onUserClickedListener = onUserClickedListener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent,
	                                     int viewType) {
		// Inflate the custom layout
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_search, parent, false);

		// Return a new holder instance
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		User user = searchResults.get(position);

		viewHolder.setData(user);
	}

	@Override
	public int getItemCount() {
		return searchResults.size();
	}

	/**
	 * Looks up its child views and sets their fonts once, at creation; setData then runs again for
	 * each user the row is reused for.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		TextView name;
		TextView jobtitle;
		TextView defaultMeetingLocation;
		View locationContainer;
		View locationDot;
		TextView location;
		ImageView photo;
		ImageView connectionIcon;
		private User data;

		public ViewHolder(View itemView) {
			super(itemView);

			bindView(itemView);

			FontContainer.setFont(App.latoBold, name);
			FontContainer.setFont(App.latoRegular,
					jobtitle,
					location,
					defaultMeetingLocation);

		}

		protected void bindView(View itemView) {
			name = itemView.findViewById(R.id.name);
			jobtitle = itemView.findViewById(R.id.jobtitle);
			defaultMeetingLocation = itemView.findViewById(R.id.default_meeting_location);
			locationContainer = itemView.findViewById(R.id.location_container);
			locationDot = itemView.findViewById(R.id.location_dot);
			location = itemView.findViewById(R.id.location);
			photo = itemView.findViewById(R.id.photo);
			connectionIcon = itemView.findViewById(R.id.connection_icon);
		}

		public void setData(User data) {
			this.data = data;

			name.setText(data.getName());
			if (TextUtils.isEmpty(data.getHeadline())) {
				jobtitle.setVisibility(View.GONE);
			} else {
				jobtitle.setVisibility(View.VISIBLE);
				jobtitle.setText(data.getHeadline());
			}

			// Loads a round-cornered avatar with the placeholder on; an empty picture URL makes
			// GlideUtils show its dark circle drawable instead.
			GlideUtils.loadImage(photo, data.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);

			// A new listener is set on every bind so the tap reports the user bound now, not the
			// first one this holder showed; with a null listener, taps are ignored.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onUserClickedListener != null) {
						onUserClickedListener.onUserClicked(data);
					}
				}
			});

			if (TextUtils.isEmpty(data.getDefaultMeetingLocation())) {
				defaultMeetingLocation.setVisibility(View.GONE);
			} else {
				defaultMeetingLocation.setVisibility(View.VISIBLE);
				defaultMeetingLocation.setText(data.getDefaultMeetingLocation());
			}

			if (TextUtils.isEmpty(data.getLocation())) {
				locationContainer.setVisibility(View.GONE);
			} else {
				locationContainer.setVisibility(View.VISIBLE);
				location.setText(data.getLocation());
			}

			UIUtils.setDrawableGlobalTint(locationDot);

			// The dot shows only when both texts are non-empty; for example, an empty meeting
			// location with a filled location hides it.
			if (TextUtils.isEmpty(data.getDefaultMeetingLocation()) == false
					&& TextUtils.isEmpty(data.getLocation()) == false) {
				locationDot.setVisibility(View.VISIBLE);
			} else {
				locationDot.setVisibility(View.GONE);
			}

			// The icon shows only for a non-null connection whose status is CONNECTED; any other
			// status, or no connection, hides it.
			if (data.getConnectionWithUser() != null) {
				if (data.getConnectionWithUser().getStatus() == ConnectionStatus.CONNECTED) {
					connectionIcon.setVisibility(View.VISIBLE);
				} else {
					connectionIcon.setVisibility(View.GONE);
				}
			} else {
				connectionIcon.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Swaps the list that getItemCount and onBindViewHolder read; this method sends no change
	 * notification itself.
	 */
	public void setSearchResults(List<User> searchResults) {
		this.searchResults = searchResults;
	}

	public interface OnUserClickedListener {
		void onUserClicked(User user);
	}
}
