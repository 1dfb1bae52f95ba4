/*
 * Sends operation 0x9207 with a control code as its parameter, followed by a data container that
 * carries the value as 16 bits. hasDataToSend always returns true, so the command declares a data
 * phase. A busy response goes to onDeviceBusy with true.
 */
package com.dallevel.usb.ptp.commands.sony;

import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpConstants;
import com.dallevel.usb.ptp.commands.Command;

import java.nio.ByteBuffer;

public class SonySetControlDeviceB extends Command{

    private int param1;
    private int param2;

    public SonySetControlDeviceB(PtpCamera camera, int param1, int param2){
        super(camera);
        this.param1 = param1;
        this.param2 = param2;
    }

    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode == PtpConstants.ResponseDeviceBusy) {
            camera.onDeviceBusy(this, true);
        }
    }

    @Override
    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x9207, param1);
    }

    @Override
    public void encodeData(ByteBuffer out) {
        // data container: length, type, code, transaction id, value
        out.putInt(14);
        out.putShort((short)2);
        out.putShort((short)0x9207);
        // The data container's transaction id must match that of the command it belongs to.
        out.putInt(camera.currentTransactionId());
        // Only the low 16 bits of param2 are sent, so 0x10002 would go out as 2.
        out.putShort((short)param2);

    }

    @Override
    public boolean hasDataToSend() {
        return true;
    }

}
