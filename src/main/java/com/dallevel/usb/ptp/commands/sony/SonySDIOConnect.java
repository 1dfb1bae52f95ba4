/*
 * Sends vendor operation 0x9201 with one caller-chosen parameter and two zero parameters. A busy
 * response is passed to the camera's onDeviceBusy with true.
 */
package com.dallevel.usb.ptp.commands.sony;

import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpConstants;
import com.dallevel.usb.ptp.commands.Command;

import java.nio.ByteBuffer;

public class SonySDIOConnect  extends Command{

    private int param;

    public SonySDIOConnect(PtpCamera camera, int param){
        super(camera);
        this.param = param;
    }

    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        // Other response codes are left for the caller to read.
        if (responseCode == PtpConstants.ResponseDeviceBusy) {
            camera.onDeviceBusy(this, true);
        }
    }

    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x9201, param, 0, 0);
    }

}
