package com.dallevel.usb.ptp.commands.nikon;

import com.dallevel.usb.ptp.NikonCamera;
import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpConstants;
import com.dallevel.usb.ptp.commands.eos.EosGetLiveViewPictureCommand;
import com.dallevel.usb.ptp.model.LiveViewData;

import java.nio.ByteBuffer;

/**
 * GetLiveViewImage (0x9203): a header, then the JPEG of the frame.
 */
public class NikonGetLiveViewImageCommand extends NikonCommand {
  private final LiveViewData reuse;

  public NikonGetLiveViewImageCommand(NikonCamera camera, LiveViewData reuse) {
    super(camera);
    this.reuse = reuse;
  }

  /**
   * Busy means no frame yet, so null asks for the next. A frame goes to the listener as soon as it
   * is decoded, so the live view action, which only hands this command to the IO, delivers it too.
   */
  @Override
  public void exec(PtpCamera.IO io) {
    io.handleCommand(this);
    if (responseCode == PtpConstants.ResponseDeviceBusy) {
      camera.onLiveViewReceived(null);
    }
  }

  @Override
  public void encodeCommand(ByteBuffer out) {
    encodeCommand(out, 0x9203);
  }

  @Override
  protected void decodeData(ByteBuffer in, int len) {
    LiveViewData frame = EosGetLiveViewPictureCommand.decodeFrame(in, reuse);
    if (frame != null) {
      camera.onLiveViewReceived(frame);
    }
  }
}
