/*
 * Logs every attached USB device with its class, subclass and vendor, and flags devices from a
 * vendor that PtpConstants accepts as possible cameras.
 */
package com.dallevel.usb.ptp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.Set;

public class UsbSearch {
    public static void findCameras(UsbManager usbManager)
    {
        Map<String, UsbDevice> devices = usbManager.getDeviceList();
        Set<String> keys = devices.keySet();
        for (String key : keys) {
            UsbDevice d = devices.get(key);
            String devicename = d.getDeviceName();
            System.out.println("Found Device: " + devicename + ", Class=" +
                    d.getDeviceClass()+", Subclass="+d.getDeviceSubclass()+", Vendor="+d.getVendorId());

            for (int i = 0; i < d.getInterfaceCount(); ++i) {
                d.getInterface(i);
                // The vendor test sits inside the interface loop, so the message prints once per
                // interface and never for a device with no interfaces.
                if (PtpConstants.isCompatibleVendor(d.getVendorId())) {
                    System.out.println("May be a Camera: ");
                }
            }
        }
    }
}
