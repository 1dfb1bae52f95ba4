/*
 * Sends vendor operation 0x90c7 and turns the event records in the returned data into callbacks on
 * the camera.
 */
package com.dallevel.usb.ptp.commands.nikon;

import com.dallevel.usb.ptp.NikonCamera;
import com.dallevel.usb.ptp.PtpCamera;

import java.nio.ByteBuffer;

public class NikonEventCheckCommand extends NikonCommand {
  private static final String TAG = "NikonEventCheckCommand";

  public NikonEventCheckCommand(NikonCamera camera) {
    super(camera);
  }

  @Override
  public void exec(PtpCamera.IO io) {
    io.handleCommand(this);
  }

  @Override
  public void encodeCommand(ByteBuffer out) {
    encodeCommand(out, 0x90c7);
  }

  @Override
  protected void decodeData(ByteBuffer in, int len) {
    // The data starts with a 16-bit record count. Each record is a 16-bit event type followed by a
    // 32-bit parameter, six bytes in all, so the loop stops when either the count or the buffer
    // runs out.
    int count = in.getShort();
    while (count > 0 && in.remaining() >= 6) {
      --count;
      int type = in.getShort();
      int param1 = in.getInt();
      // Record types not listed below are read and then skipped.
      switch (type) {
        // ObjectAdded
        case 0x4002: {
          camera.onEventObjectAdded(param1);
          break;
        }
        // DevicePropChanged
        case 0x4006: {
          camera.onEventDevicePropChanged(param1);
          break;
        }
        // CaptureComplete
        case 0x400D: {
          camera.onEventCaptureComplete();
          break;
        }
      }
    }
  }
}
