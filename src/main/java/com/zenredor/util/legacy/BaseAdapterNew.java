package com.zenredor.util.legacy;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base of the list-view adapters: keeps the context and an inflater for building rows.
 * Subclasses that may hold a null list override setList to put an empty one in its place; it runs
 * before every data-set change is passed on to the list view.
 */
public abstract class BaseAdapterNew extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater inflater;

	public BaseAdapterNew(Context context) {
		this.mContext = context;
		// Rows are inflated with this context.
		this.inflater = LayoutInflater.from(context);
	}

	public Context getContext() {
		return mContext;
	}

	/** Makes sure the backing list exists; empty here. */
	protected void setList() {
	}

	@Override
	public void notifyDataSetChanged() {
		// setList runs first, so the list view redraws with the list it may have put in place.
		setList();
		super.notifyDataSetChanged();
	}
}
