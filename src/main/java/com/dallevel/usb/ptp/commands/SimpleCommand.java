package com.dallevel.usb.ptp.commands;

import com.dallevel.usb.ptp.PtpCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An operation given by its code and parameters. Data the camera sends back is kept.
 */
public class SimpleCommand extends Command {
    private final int code;
    private final int[] params;
    private byte[] data;

    public SimpleCommand(PtpCamera camera, int code, int... params) {
        super(camera);
        this.code = code;
        this.params = params;
    }

    @Override
    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, code, params);
    }

    @Override
    protected void decodeData(ByteBuffer in, int len) {
        data = new byte[in.remaining()];
        in.get(data);
    }

    /**
     * The data the camera sent, null if none.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * The data as a little-endian buffer, null if none.
     */
    public ByteBuffer getDataBuffer() {
        return data == null ? null : ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public void reset() {
        super.reset();
        data = null;
    }
}
