package com.dallevel.usb.ptp.commands.eos;

import com.dallevel.usb.ptp.EosCamera;
import com.dallevel.usb.ptp.commands.Command;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * GetEvent (0x9116): event records, each its length (u32) and type (u32) then its fields, ended
 * by a record of type 0.
 */
public class EosEventCheckCommand extends Command {

    public EosEventCheckCommand(EosCamera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x9116);
    }

    @Override
    protected void decodeData(ByteBuffer in, int len) {
        while (in.remaining() >= 8) {
            int start = in.position();
            int size = in.getInt();
            int type = in.getInt();
            if (type == 0 || size < 8 || size > in.limit() - start) {
                break;
            }
            switch (type) {
                // ObjectAddedEx: handle, storage id, format (u16)
                case 0xC181: {
                    int handle = in.getInt();
                    in.getInt();
                    camera.onEventObjectAdded(handle, in.getShort() & 0xFFFF);
                    break;
                }
                // PropValueChanged: property, value
                case 0xC189: {
                    if (size >= 16) {
                        camera.onPropertyChanged(in.getInt(), in.getInt());
                    }
                    break;
                }
            }
            ((Buffer) in).position(start + size);
        }
    }
}
