/*
 * Starts live view with operation 0x9201, then polls operation 0x90C8 while the camera answers
 * busy. When the camera answers OK, it tells the camera that live view restarted and fetches one
 * frame into the reused LiveViewData. A start that does not return OK ends the action with no
 * callback.
 */
package com.dallevel.usb.ptp.commands.nikon;

import com.dallevel.usb.ptp.NikonCamera;
import com.dallevel.usb.ptp.PtpAction;
import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpConstants;
import com.dallevel.usb.ptp.commands.SimpleCommand;
import com.dallevel.usb.ptp.model.LiveViewData;

public class NikonGetLiveViewImageAction implements PtpAction {
  private final NikonCamera camera;
  private final LiveViewData reuse;

  public NikonGetLiveViewImageAction(NikonCamera camera, LiveViewData reuse) {
    this.camera = camera;
    this.reuse = reuse;
  }

  public void exec(PtpCamera.IO io) {
    SimpleCommand cmd = new SimpleCommand(camera, 0x9201);

    io.handleCommand(cmd);
    if (cmd.getResponseCode() != PtpConstants.ResponseOk) return;

    // poll device ready until the camera is no longer busy
    cmd = new SimpleCommand(camera, 0x90C8);
    // At most 10 polls, 300 ms apart, so about 3 seconds. If every poll is busy, the loop ends
    // with no callback and no frame.
    int count = 10;
    while (count-- > 0) {
      try {
        // An interrupted sleep is ignored and polling goes on.
        Thread.sleep(300);
      } catch (InterruptedException ignore) {
      }
      cmd.reset();
      io.handleCommand(cmd);
      if (cmd.getResponseCode() == PtpConstants.ResponseDeviceBusy) {
        continue;
      }
      if (cmd.getResponseCode() == PtpConstants.ResponseOk) {
        camera.onLiveViewRestarted();
        NikonGetLiveViewImageCommand liveCmd = new NikonGetLiveViewImageCommand(camera, reuse);
        io.handleCommand(liveCmd);
      }
      // Any answer other than busy ends polling, and only OK leads on to the frame fetch.
      break;
    }
  }

  public void reset() {
  }
}
