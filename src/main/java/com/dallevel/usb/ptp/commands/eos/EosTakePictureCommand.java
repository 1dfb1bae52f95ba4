package com.dallevel.usb.ptp.commands.eos;

import com.dallevel.usb.ptp.EosCamera;
import com.dallevel.usb.ptp.commands.Command;

import java.nio.ByteBuffer;

/**
 * RemoteRelease (0x910F): takes a picture, announced later by an ObjectAddedEx event.
 */
public class EosTakePictureCommand extends Command {

    public EosTakePictureCommand(EosCamera camera) {
        super(camera);
    }

    @Override
    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x910F);
    }
}
