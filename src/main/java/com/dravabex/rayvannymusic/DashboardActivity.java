/*
 * A base for grid screens, which expects the view holding R.id.recycler to exist once
 * super.onCreate returns. onCreate sizes a grid from the display width and the subclass's span
 * limits, optionally adds even gaps and a background, then installs the subclass's adapter and, if
 * enabled, a banner ad. Subclasses supply every layout value through the abstract getters.
 */
package com.dravabex.rayvannymusic;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/** A screen that shows its items as a grid of tiles, laid out from the subclass's hooks. */
public abstract class DashboardActivity extends AndromoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
		if (getDecorationType() != 0) {
			// Each side of every tile gets the gap, so two neighbours sit twice the gap apart;
			// e.g. 4 dp at density 2.0 gives gap 8 px and 16 px between tiles.
			final int gap = Math.round(dp(getDecorationSize()));
			recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					outRect.set(gap, gap, gap, gap);
				}
			});
		}
		// Both the switch and a non-zero resource id are needed, since 0 means no drawable.
		if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
			recycler.setBackgroundResource(getBackgroundImageDrawableId());
		}
		recycler.setAdapter(createAdapter());
		if (getShowAdsOnDashboard()) {
			AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}
	}

	/** Columns: the screen width over the minimum tile width, within the minimum and the orientation's maximum. */
	private int getSpanCount() {
		int width = getResources().getDisplayMetrics().widthPixels;
		// E.g. width 1080 px and a minimum span size of 120 dp at density 3 give 1080 / 360 = 3
		// columns; a minimum span size of 0 or less falls back to the fixed column count.
		int spans = getLayoutMinSpanSize() > 0 ? (int) (width / dp(getLayoutMinSpanSize())) : getLayoutColumns();
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		spans = Math.min(spans, landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
		// The minimum is applied last, so it wins when it exceeds the orientation's maximum.
		return Math.max(spans, getLayoutMinSpans());
	}

	private float dp(float value) {
		// Converts dp to pixels with the current display density.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	protected abstract int getDecorationType();

	protected abstract float getDecorationSize();

	protected abstract int getLayoutStyle();

	protected abstract int getLayoutColumns();

	protected abstract float getLayoutMinSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMinSpans();

	protected abstract int getBackgroundImageDrawableId();

	protected abstract boolean getBackgroundImageEnabled();

	protected abstract boolean isRootDashboard();

	protected abstract boolean getShowAdsOnDashboard();

	protected abstract RecyclerView.Adapter createAdapter();

	public abstract String[] getClassNamesArray(Context context);

	public abstract ItemBindingUtils getItemBindingUtils();
}
