/*
 * Base class for pager page fragments: subclasses must handle onPageSelected, and the host
 * activity is cast to MainFragmentActivity.
 */
package com.zenredor.base;

import com.zenredor.MainFragmentActivity;
import com.zenredor.fragments.BaseFragmentNew;

public abstract class BasePagerFragment extends BaseFragmentNew {

	public abstract void onPageSelected();

	@Override
	protected MainFragmentActivity getMainFragmentActivity() {
		return (MainFragmentActivity) getActivity();
	}

}
