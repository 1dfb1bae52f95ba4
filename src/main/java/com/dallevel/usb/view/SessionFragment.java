package com.dallevel.usb.view;

import com.dallevel.usb.AppSettings;
import com.dallevel.usb.ptp.Camera;

/**
 * Fragment showing a camera session inside a SessionActivity. inStart is true between onStart and
 * onStop, so camera callbacks that arrive while stopped can be ignored.
 */
public abstract class SessionFragment extends BaseFragment implements SessionView {

	protected boolean inStart;

	@Override
	public void onStart() {
		super.onStart();
		inStart = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		inStart = false;
	}

	/**
	 * The activity's camera, or null while none is connected or the fragment is detached.
	 */
	protected Camera camera() {
		if (getActivity() == null) {
			return null;
		}
		return ((SessionActivity) getActivity()).getCamera();
	}

	protected AppSettings getSettings() {
		return ((SessionActivity) getActivity()).getSettings();
	}
}
