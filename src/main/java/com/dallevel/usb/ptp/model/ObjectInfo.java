package com.dallevel.usb.ptp.model;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The ObjectInfo dataset a camera returns for GetObjectInfo (0x1008).
 */
public class ObjectInfo {
    public final int objectFormat;
    public final int objectCompressedSize;
    public final String filename;

    public ObjectInfo(ByteBuffer in) {
        in.getInt(); // storage id
        objectFormat = in.getShort() & 0xFFFF;
        in.getShort(); // protection status
        objectCompressedSize = in.getInt();
        // thumb format (2), thumb size, width and height, image width, height and bit depth,
        // parent (4 each), association type (2), association description and sequence number (4
        // each)
        ((Buffer) in).position(in.position() + 2 + 4 * 7 + 2 + 4 * 2);
        filename = DeviceInfo.readString(in);
    }
}
