/*
 * Holds the USB vendor ids of the three supported camera makers and two PTP response codes, and
 * tests a vendor id against those three ids.
 */
package com.dallevel.usb.ptp;

public class PtpConstants {
    public static final int CanonVendorId = 0x04a9;
    public static final int NikonVendorId = 0x04b0;
    public static final int SonyVendorId = 0x054c;

    public static final int ResponseOk = 0x2001;
    public static final int ResponseDeviceBusy = 0x2019;

    public static boolean isCompatibleVendor(int vendorId) {
        return vendorId == CanonVendorId || vendorId == NikonVendorId || vendorId == SonyVendorId;
    }
}
