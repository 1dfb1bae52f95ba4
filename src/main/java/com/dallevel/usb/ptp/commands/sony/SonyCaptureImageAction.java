/*
 * Triggers a capture by sending control 0xD2C1 and then 0xD2C2 with value 2, pausing after each.
 * It then sends 0xD2C2 and 0xD2C1 with value 1, releasing them in the reverse order of pressing.
 */
package com.dallevel.usb.ptp.commands.sony;

import com.dallevel.usb.ptp.PtpAction;
import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.SonyCamera;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SonyCaptureImageAction implements PtpAction{

    private SonyCamera camera;

    public SonyCaptureImageAction(SonyCamera camera){
        this.camera = camera;
    }

    public void exec(PtpCamera.IO io) {
        // press S1 (half press), then S2 (full press), then release both
        new SonySetControlDeviceB(camera, 0xD2C1, 2).exec(io);
        // The 1 s pause comes before the full press. If the sleep is interrupted, the interruption
        // is logged and the sequence carries on without waiting out the pause.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            Logger.getLogger(SonyCaptureImageAction.class.getName()).log(Level.SEVERE, null, ex);
        }
        new SonySetControlDeviceB(camera, 0xD2C2, 2).exec(io);
        // The full press is held for half a second before the release.
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            Logger.getLogger(SonyCaptureImageAction.class.getName()).log(Level.SEVERE, null, ex);
        }
        new SonySetControlDeviceB(camera, 0xD2C2, 1).exec(io);
        new SonySetControlDeviceB(camera, 0xD2C1, 1).exec(io);
    }

    public void reset(){
    }

}
