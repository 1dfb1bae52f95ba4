/*
 * Asks the camera for its storage ids and prints each one it returns; the command keeps nothing.
 */
package com.dallevel.usb.ptp.commands;

import com.dallevel.usb.ptp.PtpCamera;

import java.nio.ByteBuffer;

/**
 * GetStorageIDs (0x1004): the camera's storage ids, an array of 32-bit values.
 */
public class GetStorageIdsCommand extends Command {

    public GetStorageIdsCommand(PtpCamera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x1004);
    }

    @Override
    protected void decodeData(ByteBuffer in, int len) {
        int count = in.getInt();
        // The loop stops at whichever comes first, the stated count or the data that is left. For
        // example, a count of 3 with only 8 bytes remaining prints two ids.
        for (int i = 0; i < count && in.remaining() >= 4; i++) {
            System.out.println("Camera storage " + Integer.toHexString(in.getInt()));
        }
    }
}
