package com.dallevel.usb.ptp.commands.nikon;

import com.dallevel.usb.ptp.NikonCamera;
import com.dallevel.usb.ptp.commands.Command;

/**
 * A command of Nikon's vendor extension; it is only sent to a NikonCamera.
 */
public abstract class NikonCommand extends Command {

  public NikonCommand(NikonCamera camera) {
    super(camera);
  }
}
