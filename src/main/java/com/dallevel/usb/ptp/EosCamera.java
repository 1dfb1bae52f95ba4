package com.dallevel.usb.ptp;

import com.dallevel.usb.ptp.commands.SimpleCommand;
import com.dallevel.usb.ptp.commands.eos.EosEventCheckCommand;
import com.dallevel.usb.ptp.commands.eos.EosGetLiveViewPictureCommand;
import com.dallevel.usb.ptp.commands.eos.EosSetPropertyCommand;
import com.dallevel.usb.ptp.commands.eos.EosTakePictureCommand;
import com.dallevel.usb.ptp.model.LiveViewData;

/**
 * A Canon EOS body: remote and event mode are set when the session opens, events come from
 * GetEvent (0x9116).
 */
public class EosCamera extends PtpCamera {
    // EVF output device: 2 is the PC, 0 none
    private static final int PROPERTY_EVF_OUTPUT_DEVICE = 0xD1B0;
    // EVF record status: 4 records a movie, 0 stops
    private static final int PROPERTY_EVF_RECORD_STATUS = 0xD1B8;

    public EosCamera(PtpConnection connection, Camera.CameraListener listener, Camera.WorkerListener workerListener) {
        super(connection, listener, workerListener);
    }

    @Override
    public void onSessionOpened() {
        // SetRemoteMode, SetEventMode
        queue.add(new SimpleCommand(this, 0x9114, 1));
        queue.add(new SimpleCommand(this, 0x9115, 1));
        super.onSessionOpened();
    }

    @Override
    public void queueEventCheck() {
        queue.add(new EosEventCheckCommand(this));
    }

    /**
     * InitiateViewfinder (0x9151) and TerminateViewfinder (0x9152) where the body has them, and
     * the viewfinder output sent to or taken from the PC.
     */
    @Override
    public void setLiveView(final boolean enabled) {
        queue.add(new Action() {
            public void exec(IO io) {
                int viewfinder = enabled ? 0x9151 : 0x9152;
                if (deviceInfo != null && deviceInfo.operationsSupported.contains(viewfinder)) {
                    io.handleCommand(new SimpleCommand(EosCamera.this, viewfinder));
                }
                io.handleCommand(new EosSetPropertyCommand(EosCamera.this, PROPERTY_EVF_OUTPUT_DEVICE, enabled ? 2 : 0));
                if (enabled) {
                    onLiveViewStarted();
                } else {
                    onLiveViewStopped();
                }
            }
        });
    }

    @Override
    public void getLiveViewPicture(LiveViewData reuse) {
        if (liveViewOpen && liveViewRequest == null) {
            queue.add(liveViewRequest = new EosGetLiveViewPictureCommand(this, reuse));
        }
    }

    @Override
    public void capture() {
        queue.add(new EosTakePictureCommand(this));
    }

    /**
     * DoAf (0x9154), then AfCancel (0x9160) to let the shutter button go.
     */
    @Override
    public void focus() {
        queue.add(new Action() {
            public void exec(IO io) {
                onFocusStarted();
                SimpleCommand doAf = new SimpleCommand(EosCamera.this, 0x9154);
                io.handleCommand(doAf);
                io.handleCommand(new SimpleCommand(EosCamera.this, 0x9160));
                onFocusEnded(doAf.getResponseCode() == PtpConstants.ResponseOk);
            }
        });
    }

    /**
     * DriveLens (0x9155): amount 1 to 3 near, 0x8001 to 0x8003 far.
     */
    @Override
    public void driveLens(int direction, int amount) {
        queue.add(new SimpleCommand(this, 0x9155, direction == 2 ? 0x8000 | amount : amount));
    }

    @Override
    public void startRecordingMovie() {
        queue.add(new EosSetPropertyCommand(this, PROPERTY_EVF_RECORD_STATUS, 4));
    }

    @Override
    public void stopRecordingMovie() {
        queue.add(new EosSetPropertyCommand(this, PROPERTY_EVF_RECORD_STATUS, 0));
    }
}
