/*
 * Shows one row per relationship, and each row holds its own vertical RecyclerView of that
 * relationship's users, fed by RelationUserAdapter. A relationship with a null or empty relations
 * list is collapsed to gone rather than removed, so the item count still equals the list size.
 */
package com.zenredor.v2.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.R;
import com.zenredor.v2.model.RelationNew;
import com.zenredor.v2.model.RelationshipNew;

import java.util.List;

public class RelationshipOnProfileAdapter extends RecyclerView.Adapter<RelationshipOnProfileAdapter.RelationshipViewHolder> {

	private final Context context;
	private final List<RelationshipNew> relationshipsList;
	/**
	 * This listener is handed to each nested RelationUserAdapter when its row binds, so a change
	 * only affects rows bound afterwards. Set it before the list is shown, or rebind the rows.
	 */
	private ItemClickListener<RelationNew> relationItemClickListener;

	public RelationshipOnProfileAdapter(Context context, List<RelationshipNew> relationshipsList) {
		this.context = context;
		this.relationshipsList = relationshipsList;
	}


	@Override
	public RelationshipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_details_relationship_item, parent, false);
		return new RelationshipViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RelationshipViewHolder holder, int position) {
		RelationshipNew rn = relationshipsList.get(position);
		if (rn.getRelations() != null && !rn.getRelations().isEmpty()) {
			// Visibility is set back to visible because a recycled holder may have been hidden by
			// hideAll for an empty relationship.
			holder.rootView.setVisibility(View.VISIBLE);
			holder.relationshipNameTv.setText(rn.getName());
			// A fresh nested adapter and layout manager are created on every bind, replacing
			// whatever the recycled holder showed before.
			RelationUserAdapter adapter = new RelationUserAdapter(rn.getRelations(), relationItemClickListener);
			holder.relationsRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
			holder.relationsRecyclerView.setAdapter(adapter);
		} else {
			holder.hideAll();
		}
	}

	@Override
	public int getItemCount() {
		return relationshipsList.size();
	}


	public void setRelationItemClickListener(ItemClickListener<RelationNew> relationItemClickListener) {
		this.relationItemClickListener = relationItemClickListener;
	}


	public static class RelationshipViewHolder extends RecyclerView.ViewHolder {

		private final View rootView;
		private final TextView relationshipNameTv;
		private final RecyclerView relationsRecyclerView;

		public RelationshipViewHolder(View view) {
			super(view);
			rootView = view;
			relationshipNameTv = view.findViewById(R.id.item_relationship_name_tv);
			relationsRecyclerView = view.findViewById(R.id.relation_recycler_view);

		}

		/**
		 * This hides the whole row, name and nested list included. Only the visible branch of
		 * onBindViewHolder restores it.
		 */
		void hideAll() {
			rootView.setVisibility(View.GONE);
		}
	}
}
