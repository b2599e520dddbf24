/*
 * Static helpers that resolve theme attributes through TypedValue. resolveColor and
 * resolveResourceId read the given context's theme, and getThemedContext builds a context that
 * carries another theme. The colour getters apply resolveColor to such a themed context. A missing
 * attribute gives 0 and a missing manifest entry gives the context back, instead of an exception.
 */
package com.dravabex.rayvannymusic;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour the theme gives the attribute (a colour or a colour state list's default), 0 if unset. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The final true follows references, so an attribute that points to another attribute or
		// to a resource resolves to its end value.
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// Inline colour values hold the ARGB in data directly.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
		// Otherwise the value names a resource, which is read as a colour state list so that both
		// plain colours and selectors work.
		return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : 0;
	}

	/** The resource id the theme gives the attribute, 0 if unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** A context themed as the manifest themes the named activity; the given context if it has none. */
	public static Context getThemedContext(Context context, String activityClassName) {
		try {
			// getThemeResource falls back to the application theme and is 0 only when neither sets
			// one.
			int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, activityClassName), 0).getThemeResource();
			return theme != 0 ? getThemedContext(context, theme) : context;
		} catch (PackageManager.NameNotFoundException e) {
			return context;
		}
	}

	/** The foreground (text) colour of a themed context, such as a toolbar's. */
	public static int getPrimaryColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The dimmed colour for indicators that are off: the theme's secondary text colour, else the active colour at half alpha. */
	public static int getInactiveColor(Context themed, int activeColor) {
		int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
		// Example: active 0xFF112233 with no distinct secondary gives 0x80112233; a secondary
		// equal to the active colour would not look dimmed, so it is passed over.
		return secondary != 0 && secondary != activeColor ? secondary : (activeColor & 0x00FFFFFF) | 0x80000000;
	}
}
