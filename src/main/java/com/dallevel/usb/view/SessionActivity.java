package com.dallevel.usb.view;

import com.dallevel.usb.AppSettings;
import com.dallevel.usb.SharingEnabled;
import com.dallevel.usb.ptp.Camera;

/**
 * An activity that holds a camera session and shows it in a SessionView.
 */
public abstract class SessionActivity extends SharingEnabled {

	/**
	 * The connected camera, or null while none is connected.
	 */
	public abstract Camera getCamera();

	/**
	 * Called by the session fragment once its view is created.
	 */
	public abstract void setSessionView(SessionView view);

	public abstract AppSettings getSettings();
}
