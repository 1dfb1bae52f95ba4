package com.dallevel.usb.view;

import android.graphics.Bitmap;

import com.dallevel.usb.ptp.Camera;
import com.dallevel.usb.ptp.model.LiveViewData;

/**
 * The booth screen's view of a camera session. The activity forwards the camera's callbacks to it.
 */
public interface SessionView {

	void enableUi(boolean enable);

	void cameraStarted(Camera camera);

	void cameraStopped(Camera camera);

	void propertyChanged(int property, int value);

	void propertyDescChanged(int property, int[] values);

	void setCaptureBtnText(String text);

	void focusStarted();

	void focusEnded(boolean hasFocused);

	void liveViewStarted();

	void liveViewStopped();

	void liveViewData(LiveViewData data);

	void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap bitmap);

	void objectAdded(int objectHandle, int format);
}
