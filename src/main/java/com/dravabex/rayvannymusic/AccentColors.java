/*
 * Resolves the theme's accent colour into a colour int, whether the theme gives it inline or
 * through a colour resource, and supplies the app name as a label.
 */
package com.dravabex.rayvannymusic;

import android.content.Context;
import android.util.TypedValue;

/**
 * The accent colour of the screen's theme, and the label used when a share has nothing better to
 * name.
 */
final class AccentColors {

    private AccentColors() {
    }

    /**
     * The theme's colorAccent, or 0 when the theme sets none.
     */
    static int getDefault(Context context) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme has no such attribute, and the method then
        // falls through to 0.
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            // Not an inline colour, so the referenced resource is loaded as a colour.
            if (value.resourceId != 0) {
                return context.getResources().getColor(value.resourceId);
            }
        }
        return 0;
    }

    /**
     * A display label for the colour's owner: the app name.
     */
    static String getName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
