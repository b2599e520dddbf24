/*
 * Fills dashboard tiles through the generated DashboardItemBinding: inflate creates an unattached
 * binding, and bind sets its title text.
 */
package com.dravabex.rayvannymusic;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dravabex.rayvannymusic.databinding.DashboardItemBinding;

/** Tiles of the dashboard_item layout: a placeholder image with the title over it. */
public class DefaultItemBindingUtils implements ItemBindingUtils {

	@Override
	public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
		// The RecyclerView attaches the view itself, so attachToParent is false; the null is the
		// binding component.
		return DashboardItemBinding.inflate(inflater, parent, false, null);
	}

	/**
	 * The cast throws ClassCastException for a binding that this class's inflate did not create.
	 */
	@Override
	public void bind(ViewDataBinding binding, String title) {
		((DashboardItemBinding) binding).itemTitle.setText(title);
	}
}
