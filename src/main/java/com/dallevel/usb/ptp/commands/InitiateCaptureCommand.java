package com.dallevel.usb.ptp.commands;

import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpConstants;

import java.nio.ByteBuffer;

/**
 * InitiateCapture (0x100E) to the default storage in the default format. The picture is
 * announced later by an ObjectAdded event.
 */
public class InitiateCaptureCommand extends Command {

    public InitiateCaptureCommand(PtpCamera camera) {
        super(camera);
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode == PtpConstants.ResponseDeviceBusy) {
            camera.onDeviceBusy(this, true);
        }
    }

    @Override
    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x100E, 0, 0);
    }
}
