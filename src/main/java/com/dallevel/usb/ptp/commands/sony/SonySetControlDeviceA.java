/*
 * Sends vendor operation 0x9205 with a single caller-chosen parameter. A busy response is passed
 * to the camera's onDeviceBusy with true, and other codes are left for the caller.
 */
package com.dallevel.usb.ptp.commands.sony;

import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpConstants;
import com.dallevel.usb.ptp.commands.Command;

import java.nio.ByteBuffer;

public class SonySetControlDeviceA  extends Command{

    private int param;

    public SonySetControlDeviceA(PtpCamera camera, int param){
        super(camera);
        this.param = param;
    }

    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode == PtpConstants.ResponseDeviceBusy) {
            camera.onDeviceBusy(this, true);
        }
    }

    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x9205, param);
    }

}
