/*
 * Keeps one process-wide Activity reference in a static field, set and read through two static
 * accessors.
 */
package com.dallevel.usb.util;

import android.app.Activity;

public class SharedState {
	private static Activity activeActivity;

	public static Activity getActiveActivity() {
		return activeActivity;
	}

	public static void setActiveActivity(Activity activeActivity) {
		SharedState.activeActivity = activeActivity;
	}
}
