/*
 * Two mutable static fields shared process-wide; the private constructor prevents any instance.
 */
package com.dravabex.rayvannymusic;

/** Navigation bookkeeping that the dashboard resets after every launch. */
public final class NavigationState {
	public static boolean active;
	public static int count;

	private NavigationState() {
	}
}
