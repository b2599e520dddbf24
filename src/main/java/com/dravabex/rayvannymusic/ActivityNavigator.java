/*
 * Starts another screen by class name and does nothing when no activity matches.
 */
package com.dravabex.rayvannymusic;

import android.app.Activity;
import android.content.Intent;

public final class ActivityNavigator {

	private ActivityNavigator() {
	}

	/** Starts the activity of the given class name; a name relative to the app's package is qualified first. */
	public static void launch(Activity from, String className) {
		if (className.startsWith(".")) className = from.getPackageName() + className;
		Intent intent = new Intent().setClassName(from, className);
		// Returning here keeps startActivity from throwing ActivityNotFoundException when nothing
		// resolves.
		if (from.getPackageManager().resolveActivity(intent, 0) == null) return;
		from.startActivity(intent);
	}
}
