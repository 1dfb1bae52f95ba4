package com.dallevel.usb.ptp.model;

import android.graphics.Bitmap;

/**
 * One live view frame. The object is handed back to the camera to be filled with a later frame.
 */
public class LiveViewData {
    public Bitmap bitmap;
}
