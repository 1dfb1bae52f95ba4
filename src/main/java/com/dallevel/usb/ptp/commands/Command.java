package com.dallevel.usb.ptp.commands;

import com.dallevel.usb.ptp.PtpAction;
import com.dallevel.usb.ptp.PtpCamera;

import java.nio.ByteBuffer;

/**
 * One PTP operation: a command container out, an optional data container either way, then the
 * response. Containers are little-endian: length u32, type u16 (1 command, 2 data, 3 response),
 * code u16, transaction id u32, then parameters or data.
 */
public abstract class Command implements PtpAction {
    protected final PtpCamera camera;
    protected int responseCode;
    private boolean hasResponseReceived;

    public Command(PtpCamera camera) {
        this.camera = camera;
    }

    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
    }

    public abstract void encodeCommand(ByteBuffer out);

    protected void encodeCommand(ByteBuffer out, int code, int... params) {
        out.putInt(12 + 4 * params.length);
        out.putShort((short) 1);
        out.putShort((short) code);
        out.putInt(camera.nextTransactionId());
        for (int param : params) {
            out.putInt(param);
        }
    }

    /**
     * Writes the whole data container, header included, when hasDataToSend.
     */
    public void encodeData(ByteBuffer out) {
    }

    public boolean hasDataToSend() {
        return false;
    }

    /**
     * Takes one container as either connection delivers it. The length field is skipped: the
     * PTP/IP connection writes the payload length there, USB the whole length. The buffer ends
     * where the container ends in both.
     */
    public void receivedRead(ByteBuffer in) {
        in.getInt();
        int type = in.getShort();
        int code = in.getShort() & 0xFFFF;
        in.getInt();
        if (type == 2) {
            decodeData(in, in.limit());
        } else if (type == 3) {
            responseCode = code;
            hasResponseReceived = true;
        }
    }

    /**
     * in stands after the 12-byte header; len is the container's whole length.
     */
    protected void decodeData(ByteBuffer in, int len) {
    }

    public boolean hasResponseReceived() {
        return hasResponseReceived;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void reset() {
        responseCode = 0;
        hasResponseReceived = false;
    }
}
