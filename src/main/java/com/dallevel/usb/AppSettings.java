package com.dallevel.usb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Capture and preview settings, read from the default preferences on every call so changes made
 * in the settings screen take effect at once. The numbers are stored as strings.
 */
public class AppSettings {

	private final SharedPreferences prefs;

	public AppSettings(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Seconds a captured picture stays on screen before the live view returns by itself. -1
	 * (manual) and 0 (never) leave the restart to the session flow.
	 */
	public int getShowCapturedPictureDuration() {
		return getIntPref("showCapturedPictureDuration", 3);
	}

	public boolean isShowCapturedPictureDurationManual() {
		return getShowCapturedPictureDuration() == -1;
	}

	public boolean isShowCapturedPictureNever() {
		return getShowCapturedPictureDuration() == 0;
	}

	/**
	 * Sample size for decoding captured pictures: 2 gives half width and height.
	 */
	public int getCapturedPictureSampleSize() {
		return Math.max(1, getIntPref("capturedPictureSampleSize", 1));
	}

	/**
	 * Live view frames in circulation: the session fragment draws one while the camera fills the
	 * other.
	 */
	public int getNumPicturesInStream() {
		return 2;
	}

	private int getIntPref(String key, int defaultValue) {
		String value = prefs.getString(key, "" + defaultValue);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}
}
