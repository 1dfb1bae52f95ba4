/*
 * Holds one permission-name constant in a nested permission class.
 */
package com.dallevel.usb;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.dallevel.pro.permission.C2D_MESSAGE";
    }
}
