/*
 * bind receives a binding made by the same implementation's inflate, which it may cast to its own
 * type.
 */
package com.dravabex.rayvannymusic;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/** Creates a dashboard tile's binding and fills it. */
public interface ItemBindingUtils {
	ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

	void bind(ViewDataBinding binding, String title);
}
