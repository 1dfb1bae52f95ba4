package com.dallevel.usb.ptp;

/**
 * An autofocus point, in live view coordinates.
 */
public class FocusPoint {
    public int id;
    public float posX;
    public float posY;
}
