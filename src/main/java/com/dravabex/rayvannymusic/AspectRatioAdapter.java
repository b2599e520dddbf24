/*
 * Grid adapter that reads its titles from resources once attached to a list. It inflates and binds
 * each tile through the provider's binding utilities. Every tile's height follows the column width
 * divided by the W:H ratio. Clicks go to the listener together with the tile's holder.
 */
package com.dravabex.rayvannymusic;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dashboard's tiles, one per entry of activity_000_titles, each as high as its column's width
 * and the W:H ratio give.
 */
public class AspectRatioAdapter extends RecyclerView.Adapter<ItemViewHolder> {

	private final ItemBindingProvider provider;
	private final OnItemClickListener listener;
	private final float widthToHeight;
	private String[] titles = new String[0];

	public AspectRatioAdapter(ItemBindingProvider provider, OnItemClickListener listener, String ratio) {
		this.provider = provider;
		this.listener = listener;
		String[] parts = ratio.split(":");
		// The ratio must be two numbers joined by a colon, otherwise this throws. Example: "16:9"
		// gives 16/9 ≈ 1.78.
		this.widthToHeight = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// Before attachment the array is empty, so getItemCount is 0 and no tile is bound.
		titles = recyclerView.getResources().getStringArray(R.array.activity_000_titles);
		notifyDataSetChanged();
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ItemViewHolder holder = new ItemViewHolder(provider.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(v, holder);
			}
		});
		RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
		int spans = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
		// Example: a 1080 px wide list with 3 spans and ratio 16:9 gives 1080/3 = 360 (integer
		// division), then 360/1.78 ≈ 202 px.
		holder.itemView.getLayoutParams().height = Math.round(parent.getWidth() / spans / widthToHeight);
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		provider.getItemBindingUtils().bind(provider.getBinding(holder.binding), titles[position]);
	}

	@Override
	public int getItemCount() {
		return titles.length;
	}
}
