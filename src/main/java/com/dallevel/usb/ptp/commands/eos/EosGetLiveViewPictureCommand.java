package com.dallevel.usb.ptp.commands.eos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dallevel.usb.ptp.EosCamera;
import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpConstants;
import com.dallevel.usb.ptp.commands.Command;
import com.dallevel.usb.ptp.model.LiveViewData;

import java.nio.ByteBuffer;

/**
 * GetViewFinderData (0x9153): records of length and type, the first holding the frame's JPEG.
 */
public class EosGetLiveViewPictureCommand extends Command {
    /**
     * How every live view frame is decoded, Nikon's included.
     */
    public static final BitmapFactory.Options options = new BitmapFactory.Options();

    private final LiveViewData reuse;
    private LiveViewData frame;

    public EosGetLiveViewPictureCommand(EosCamera camera, LiveViewData reuse) {
        super(camera);
        this.reuse = reuse;
    }

    /**
     * Busy or 0xA102 (no frame ready yet) gives null so the next is asked for; other answers end
     * the frame requests.
     */
    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode == PtpConstants.ResponseOk && frame != null) {
            camera.onLiveViewReceived(frame);
        } else if (responseCode == PtpConstants.ResponseDeviceBusy || responseCode == 0xA102) {
            camera.onLiveViewReceived(null);
        }
    }

    @Override
    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x9153, 0x00100000, 0, 0);
    }

    @Override
    protected void decodeData(ByteBuffer in, int len) {
        frame = decodeFrame(in, reuse);
    }

    /**
     * Decodes the JPEG that starts at the first FF D8 after the buffer's position, into reuse
     * when given. Null if there is none.
     */
    public static LiveViewData decodeFrame(ByteBuffer in, LiveViewData reuse) {
        byte[] a = in.array();
        int end = in.limit() - 1;
        for (int i = in.position(); i < end; i++) {
            if (a[i] == (byte) 0xFF && a[i + 1] == (byte) 0xD8) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(a, i, in.limit() - i, options);
                if (bitmap == null) {
                    return null;
                }
                LiveViewData data = reuse != null ? reuse : new LiveViewData();
                data.bitmap = bitmap;
                return data;
            }
        }
        return null;
    }
}
