/*
 * Starts live view with operation 0x9201, then polls operation 0x90C8 every 300 ms while the
 * camera answers busy. The first answer that is not busy ends polling, and onLiveViewStarted is
 * called only if that answer is OK. It follows the same steps as NikonGetLiveViewImageAction but
 * fetches no frame.
 */
package com.dallevel.usb.ptp.commands.nikon;

import com.dallevel.usb.ptp.NikonCamera;
import com.dallevel.usb.ptp.PtpAction;
import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpConstants;
import com.dallevel.usb.ptp.commands.SimpleCommand;

public class NikonStartLiveViewAction implements PtpAction {
  private final NikonCamera camera;

  public NikonStartLiveViewAction(NikonCamera camera) {
    this.camera = camera;
  }

  public void exec(PtpCamera.IO io) {
    SimpleCommand cmd = new SimpleCommand(camera, 0x9201);

    io.handleCommand(cmd);
    if (cmd.getResponseCode() != PtpConstants.ResponseOk) return;

    // poll device ready until the camera is no longer busy
    cmd = new SimpleCommand(camera, 0x90C8);
    // Up to 10 polls. If all of them are busy, the camera is never told that live view started.
    int count = 10;
    while (count-- > 0) {
      try {
        Thread.sleep(300);
      } catch (InterruptedException ignore) {
      }
      cmd.reset();
      io.handleCommand(cmd);
      if (cmd.getResponseCode() == PtpConstants.ResponseDeviceBusy) {
        continue;
      }
      if (cmd.getResponseCode() == PtpConstants.ResponseOk) {
        camera.onLiveViewStarted();
      }
      break;
    }
  }

  public void reset() {
  }
}
