package com.dallevel.usb;

import com.dallevel.usb.ptp.Camera;

/**
 * Holds what the session screen shows of one camera property: its current value with text and
 * icon, the values it can take, and whether it may be changed and hides itself.
 */
public class PropertyDisplayer {
    private Camera camera;
    private boolean autoHide;
    private boolean editable;
    private int value;
    private String text;
    private Integer icon;
    private int[] values = new int[0];
    private String[] labels = new String[0];
    private Integer[] icons;

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public boolean getAutoHide() {
        return autoHide;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setProperty(int value, String text, Integer icon) {
        this.value = value;
        this.text = text;
        this.icon = icon;
    }

    public void setPropertyDesc(int[] values, String[] labels, Integer[] icons) {
        this.values = values;
        this.labels = labels;
        this.icons = icons;
    }
}
