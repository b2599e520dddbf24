/*
 * Three hooks a dashboard queries for its tiles; getBinding maps one binding to another as the
 * implementer decides.
 */
package com.dravabex.rayvannymusic;

import android.databinding.ViewDataBinding;

/** Supplies the binding class of a dashboard's tiles and the utilities that fill them. */
public interface ItemBindingProvider {
	Class<? extends ViewDataBinding> getItemBindingClass();

	ViewDataBinding getBinding(ViewDataBinding binding);

	ItemBindingUtils getItemBindingUtils();
}
