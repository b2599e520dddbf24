/*
 * Single-method callback that receives the clicked view and its ItemViewHolder.
 */
package com.dravabex.rayvannymusic;

import android.view.View;

public interface OnItemClickListener {
	void onItemClick(View v, ItemViewHolder holder);
}
