package com.dallevel.usb.ptp.commands.sony;

import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpConstants;
import com.dallevel.usb.ptp.commands.Command;

import java.nio.ByteBuffer;

/**
 * SDIO_GetExtDeviceInfo (0x9202) for initiator version 200 (0xC8). Part of the connection
 * handshake; the data starts with the camera's protocol version.
 */
public class SonySDIOGetExtDeviceInfo extends Command {

    public SonySDIOGetExtDeviceInfo(PtpCamera camera) {
        super(camera);
    }

    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode == PtpConstants.ResponseDeviceBusy) {
            camera.onDeviceBusy(this, true);
        }
    }

    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x9202, 0xC8);
    }

    @Override
    protected void decodeData(ByteBuffer in, int len) {
        if (in.remaining() >= 2) {
            System.out.println("Sony SDIO protocol version " + (in.getShort() & 0xFFFF));
        }
    }
}
