/*
 * Shared base for the app's screens. onCreate has the subclass inflate its layout, then installs
 * the toolbar as the action bar when the layout has one and the subclass enables it. onPostCreate
 * then reports an unknown toolbar swatch. Subclasses answer the abstract questions about toolbar,
 * parent reachability and analytics labels, and may override the no-op hooks. The home button
 * finishes the screen only when a parent is reachable.
 */
package com.dravabex.rayvannymusic;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen's content through setContentView(), sets up its
 * toolbar, and offers the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** The app's navigation style. */
	private static final String NAVIGATION_STYLE = "material";

	/**
	 * Compares the given style with the fixed navigation style; the context argument is not used.
	 */
	public static class ThemeChecker {
		public ThemeChecker() {
		}

		/** True when the app's navigation style is the given one. */
		public boolean matches(Context context, String style) {
			return NAVIGATION_STYLE.equals(style);
		}
	}

	protected Toolbar toolbar;
	/** Shared-element transitions need API 21. */
	protected boolean transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, because the toolbar is part of the layout the subclass
		// inflates here.
		setContentView();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			// The up arrow shows only when isParentReachable() is true, which matches the check in
			// onOptionsItemSelected.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own onCreate has inflated all its views by now; no swatch is known (-1).
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Completes a screen's options menu; the result is what onCreateOptionsMenu(Menu) returns. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
		// The default answer keeps the menu shown; subclasses override it to add their own items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Up navigation only finishes this screen; it does not start the parent activity.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when a late ad load is due. */
	public void onDelayedAdLoad() {
	}

	/** Called once the toolbar's colours are known; -1 means unknown. */
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
	}

	protected boolean isHiddenActivity() {
		return false;
	}

	protected boolean isShareActionEnabled() {
		return false;
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();
}
