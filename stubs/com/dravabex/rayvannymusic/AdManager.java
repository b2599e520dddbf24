// Stand-in for the ad service: ads are not rebuilt here. It loads nothing and shows nothing, so
// the screens that ask for a banner run as they would without a network.
package com.dravabex.rayvannymusic;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	/** Would load a banner into container (which may be null); the stand-in shows nothing. */
	public static void loadBanner(Activity activity, LinearLayout container) {
	}

	/** Would reload the ads when a screen restarts; the stand-in has none. */
	public static void refresh() {
	}
}
