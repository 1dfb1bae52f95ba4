/*
 * Builds a Canon property change: a command container with no parameters, then a data container
 * that holds one size-property-value record.
 */
package com.dallevel.usb.ptp.commands.eos;

import com.dallevel.usb.ptp.EosCamera;
import com.dallevel.usb.ptp.commands.Command;

import java.nio.ByteBuffer;

/**
 * SetDevicePropValueEx (0x9110): the data holds its own size (12), the property and the value.
 */
public class EosSetPropertyCommand extends Command {
    private final int property;
    private final int value;

    public EosSetPropertyCommand(EosCamera camera, int property, int value) {
        super(camera);
        this.property = property;
        this.value = value;
    }

    @Override
    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x9110);
    }

    @Override
    public boolean hasDataToSend() {
        return true;
    }

    @Override
    public void encodeData(ByteBuffer out) {
        // The data container is 24 bytes: a 12-byte header and a 12-byte record.
        out.putInt(24);
        out.putShort((short) 2);
        out.putShort((short) 0x9110);
        // The command container takes nextTransactionId, and the data phase of the same operation
        // must carry that same id, so encodeCommand has to run before encodeData.
        out.putInt(camera.currentTransactionId());
        // 12 is the record's own length, made of its size, property and value fields of 4 bytes
        // each.
        out.putInt(12);
        out.putInt(property);
        out.putInt(value);
    }
}
