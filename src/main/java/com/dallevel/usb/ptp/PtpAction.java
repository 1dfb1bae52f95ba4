package com.dallevel.usb.ptp;

/**
 * A step the camera's worker thread runs: one command or a sequence of them.
 */
public interface PtpAction {
    void exec(PtpCamera.IO io);

    void reset();
}
