/*
 * A dashboard screen whose overridden hooks return fixed layout, decoration, background, ad, share
 * and toolbar settings, and which opens the activity configured for a tapped item. A tap reaches
 * onItemClick(View, ItemViewHolder), which forwards the holder's adapter position, item id and
 * binding to the four-argument onItemClick. That method looks up the class name in
 * activity_000_classes at that position. When transitionsEnabled is set, it names the item's views
 * for a shared-element transition before launching. After either launch path it resets
 * NavigationState. The static themeChecker and lazily built itemBindingUtils are shared by every
 * instance.
 */
package com.dravabex.rayvannymusic;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravabex.rayvannymusic.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, OnItemClickListener {

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		// FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of this dashboard in the task come to
		// the front, with the activities above it finished, rather than a second copy being
		// stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private boolean firstLaunch = true;
	private boolean animationEnabled = true;
	/**
	 * Walks the tree depth first: it clears each background's drawable callback, visits every
	 * child, and only then removes the children, so the loop still sees them while it recurses.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}
// Get binding class
public Class<DashboardItemBinding> getItemBindingClass() {
	return DashboardItemBinding.class;
}

public DashboardItemBinding getBinding(android.databinding.ViewDataBinding binding) {
	// Class.cast throws ClassCastException for any binding that is not a DashboardItemBinding, and
	// returns null for null.
	return DashboardItemBinding.class.cast(binding);
}

// Overrides
	@Override
	protected int getDecorationType() { return 1; }
	@Override
	protected float getDecorationSize() { return 1.0f; }

	@Override
	protected int getLayoutStyle() { return 2; }
	@Override
	protected int getLayoutColumns() { return 4; }
	@Override
	protected float getLayoutMinSpanSize() { return 180; }
	@Override
	protected float getLayoutMaxSpanSize() { return 0; }
	@Override
	protected boolean getLayoutMatchNaturalSpanSize() { return true; }
	@Override
	protected int getLayoutMaxSpansPortrait() { return 3; }
	@Override
	protected int getLayoutMaxSpansLandscape() { return 8; }
	@Override
	protected int getLayoutMinSpans() { return 2; }

	@Override
	protected int getBackgroundImageDrawableId() { return 0; }
	@Override
	protected boolean getBackgroundImageEnabled() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Static block
	static {
		// Runs once per class load, so every instance reports itself as a root dashboard and uses
		// the same theme checker.
		rootDashboard = true;
		themeChecker = new AndromoActivity.ThemeChecker();
	}
	private static final boolean rootDashboard;
	private static AndromoActivity.ThemeChecker themeChecker;
	private static ItemBindingUtils itemBindingUtils;

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard; }

	@Override
	protected boolean isHiddenActivity() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	/**
	 * Because isRootDashboard() is always true, this always returns false and themeChecker.matches is
	 * never evaluated.
	 */
	@Override
	protected boolean isParentReachable() { return !isRootDashboard() && (themeChecker.matches(this, "material")); }

	@Override
	protected boolean getShowAdsOnDashboard() { return true; }
	@Override
	protected boolean isShareActionEnabled() { return true; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected String getActivityTypeForAnalytics() { return "Dashboard"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Dashboard_000_activity_title); }

	@Override
	protected AspectRatioAdapter createAdapter() {
		// Passes this activity twice; it implements both ItemBindingProvider and
		// OnItemClickListener, and every item uses a 16:9 aspect ratio.
		return new AspectRatioAdapter(this, this, "16:9");
	}
	@Override
	public String[] getClassNamesArray(Context context) { return context.getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Built on first call and kept in a static field, so later calls and other instances get
		// the same object.
		if (itemBindingUtils == null) itemBindingUtils = new DefaultItemBindingUtils();
		return itemBindingUtils;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	public void onItemClick(View view, int activityNum, long itemId, ViewDataBinding binding) {
		Resources resources = getResources();
		String[] activityTitles = resources.getStringArray(R.array.activity_000_titles);
		String[] activityClasses = resources.getStringArray(R.array.activity_000_classes);
		// Positions beyond the configured classes are ignored, for example when the list has more
		// items than activity_000_classes, and so is NO_POSITION (-1) during a list update.
		if (activityNum < 0 || activityNum >= activityClasses.length) return;
		String className = activityClasses[activityNum];

		// Shared elements transition
		if (transitionsEnabled) {

			// Look up the destination activity's app bar layout
			int appBarLayout = ThemeUtils.resolveResourceId(ThemeUtils.getThemedContext(this, className), R.attr.app_bar_layout);
			// Example: collapsing_app_bar_no_image makes both flags true;
			// standard_app_bar_no_image sets only hasNoImageAppBar; collapsing_app_bar_with_image
			// sets only hasLargeAppBar.
			boolean hasLargeAppBar = (((appBarLayout == R.layout.collapsing_app_bar_no_image) || (appBarLayout == R.layout.collapsing_app_bar_with_image)));
			boolean hasNoImageAppBar = ((appBarLayout == R.layout.collapsing_app_bar_no_image) || (appBarLayout == R.layout.standard_app_bar_no_image));

			// The binding must come from DashboardItemBinding; any other type throws
			// ClassCastException here.
			DashboardItemBinding itemBinding = (DashboardItemBinding) binding;

			ConstraintLayout itemRoot = itemBinding.itemRoot;
			if (itemRoot != null) {
				// Each name embeds the stable item id, so item 42 becomes "item_root_42" and no
				// two items share a transition name.
				ViewCompat.setTransitionName(itemRoot, "item_root_" + itemId);
			}

			// Prepare shared elements coordinates transition
			ImageView itemImage = itemBinding.itemImage;
			if (itemImage != null) {
				ViewCompat.setTransitionName(itemImage, "item_image_" + itemId);

			}

			// Usual decor views
			View statusBar = findViewById(android.R.id.statusBarBackground);
			View navBar = findViewById(android.R.id.navigationBarBackground);

			// Prepare shared elements transition
			List<Pair<View, String>> elements = new ArrayList<Pair<View, String>>(8);

			if (itemImage != null) {
				// The image maps to "activity_image" only when it shows a real drawable, not a
				// plain ColorDrawable, and the destination's app bar has an image; otherwise it
				// maps to "app_bar_layout".
				elements.add(Pair.create(itemImage, ((!(itemImage.getDrawable() instanceof ColorDrawable)) && !hasNoImageAppBar) ? "activity_image" : "app_bar_layout"));
			}

			TextView itemTitle = itemBinding.itemTitle;
			if (itemTitle != null) {
				ViewCompat.setTransitionName(itemTitle, "item_title_" + itemId);
				// The title maps to "collapsing_toolbar" for the two collapsing layouts and to
				// "toolbar" for the others.
				elements.add(Pair.create(itemTitle, hasLargeAppBar ? "collapsing_toolbar" : "toolbar"));
			}

			// The status and navigation bar backgrounds use the platform's own transition names so
			// they can be matched across the two windows.
			elements.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
			elements.add(Pair.create(navBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
			elements.add(Pair.create((View) toolbar, "toolbar"));

			// Launch the new activity
			className = activityClasses[activityNum];
			elements.toArray(new Pair[elements.size()]);
			ActivityNavigator.launch(this, className);
		} else {
			// Simple launch of target activity
			className = activityClasses[activityNum];
			ActivityNavigator.launch(this, className);
		}

		NavigationState.active = false;
		NavigationState.count = 0;
	}

	@Override
	public void onItemClick(View v, ItemViewHolder viewHolder) {
		onItemClick(v, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
	}
}
