package com.dallevel.usb.ptp.model;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * The DeviceInfo dataset a camera returns for GetDeviceInfo (0x1001), read from the buffer's
 * current position.
 */
public class DeviceInfo {
    public final Set<Integer> operationsSupported = new HashSet<Integer>();
    public final String manufacture;
    public final String model;

    public DeviceInfo(ByteBuffer in, int length) {
        in.getShort(); // standard version
        in.getInt(); // vendor extension id
        in.getShort(); // vendor extension version
        readString(in); // vendor extension description
        in.getShort(); // functional mode
        for (int code : readUInt16Array(in)) {
            operationsSupported.add(code);
        }
        readUInt16Array(in); // events
        readUInt16Array(in); // device properties
        readUInt16Array(in); // capture formats
        readUInt16Array(in); // image formats
        manufacture = readString(in);
        model = readString(in);
    }

    private static int[] readUInt16Array(ByteBuffer in) {
        int[] values = new int[in.getInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.getShort() & 0xFFFF;
        }
        return values;
    }

    /**
     * A PTP string: an 8-bit count of UTF-16LE characters, the last of them a null.
     */
    static String readString(ByteBuffer in) {
        int count = in.get() & 0xFF;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            char c = in.getChar();
            if (c != 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
