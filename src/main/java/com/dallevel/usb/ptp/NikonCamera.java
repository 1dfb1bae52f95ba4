package com.dallevel.usb.ptp;

import com.dallevel.usb.ptp.commands.InitiateCaptureCommand;
import com.dallevel.usb.ptp.commands.SimpleCommand;
import com.dallevel.usb.ptp.commands.nikon.NikonEventCheckCommand;
import com.dallevel.usb.ptp.commands.nikon.NikonGetLiveViewImageAction;
import com.dallevel.usb.ptp.commands.nikon.NikonGetLiveViewImageCommand;
import com.dallevel.usb.ptp.commands.nikon.NikonStartLiveViewAction;
import com.dallevel.usb.ptp.model.DeviceInfo;
import com.dallevel.usb.ptp.model.LiveViewData;

/**
 * A Nikon body: events come from GetEvent (0x90C7), live view frames from GetLiveViewImage.
 */
public class NikonCamera extends PtpCamera {

    /**
     * deviceInfo is the one the PTP/IP connection read, or null; the session reads its own.
     */
    public NikonCamera(PtpConnection connection, Camera.CameraListener listener, Camera.WorkerListener workerListener, DeviceInfo deviceInfo) {
        super(connection, listener, workerListener);
    }

    @Override
    public void queueEventCheck() {
        queue.add(new NikonEventCheckCommand(this));
    }

    @Override
    public void setLiveView(boolean enabled) {
        if (enabled) {
            queue.add(new NikonStartLiveViewAction(this));
        } else {
            queue.add(new Action() {
                public void exec(IO io) {
                    // EndLiveView
                    io.handleCommand(new SimpleCommand(NikonCamera.this, 0x9202));
                    onLiveViewStopped();
                }
            });
        }
    }

    /**
     * Live view was started again by a frame request; the frame follows.
     */
    public void onLiveViewRestarted() {
        liveViewOpen = true;
    }

    /**
     * While live view is not open the request starts it first. Nothing is queued while an earlier
     * request is still pending.
     */
    @Override
    public void getLiveViewPicture(LiveViewData reuse) {
        if (liveViewRequest != null) {
            return;
        }
        if (liveViewOpen) {
            queue.add(liveViewRequest = new NikonGetLiveViewImageCommand(this, reuse));
        } else {
            queue.add(liveViewRequest = new NikonGetLiveViewImageAction(this, reuse));
        }
    }

    @Override
    public void capture() {
        queue.add(new InitiateCaptureCommand(this));
    }

    /**
     * AfDrive (0x90C1), then DeviceReady (0x90C8) until the camera is no longer busy.
     */
    @Override
    public void focus() {
        queue.add(new Action() {
            public void exec(IO io) {
                onFocusStarted();
                SimpleCommand cmd = new SimpleCommand(NikonCamera.this, 0x90C1);
                io.handleCommand(cmd);
                if (cmd.getResponseCode() == PtpConstants.ResponseOk) {
                    cmd = new SimpleCommand(NikonCamera.this, 0x90C8);
                    for (int i = 0; i < 20; i++) {
                        cmd.reset();
                        io.handleCommand(cmd);
                        if (cmd.getResponseCode() != PtpConstants.ResponseDeviceBusy) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
                onFocusEnded(cmd.getResponseCode() == PtpConstants.ResponseOk);
            }
        });
    }

    /**
     * MfDrive (0x9204): direction 1 near, 2 far; amount 1, 2, 3 is 10, 100, 1000 steps.
     */
    @Override
    public void driveLens(int direction, int amount) {
        queue.add(new SimpleCommand(this, 0x9204, direction, (int) Math.pow(10, amount)));
    }

    @Override
    public void startRecordingMovie() {
        // StartMovieRecInCard
        queue.add(new SimpleCommand(this, 0x920A));
    }

    @Override
    public void stopRecordingMovie() {
        // EndMovieRec
        queue.add(new SimpleCommand(this, 0x920B));
    }
}
