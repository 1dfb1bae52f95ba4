/*
 * Requests every device property with operation 0x9209 and parameter 200, then parses the returned
 * table, keeping each property's current value in a local map keyed by property code. After
 * parsing, it checks property 0xD215. A value of 1 or more reports a fixed object handle to the
 * camera as a new JPEG object; otherwise it only prints a message. An unknown data type or value
 * mode returns at once, which skips that check.
 */
package com.dallevel.usb.ptp.commands.sony;

import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpConstants;
import com.dallevel.usb.ptp.commands.Command;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SonySDIOGetAllDevicePropData extends Command{

    public final static int OPTION  = 0;
    public final static int RANGE   = 1;
    public final static int LIST    = 2;
    public final static int DEFAULT = 0;
    public final static int CURRENT = 0;
    /**
     * Absolute buffer position where decoding starts; bytes before it are not read.
     */
    public final static int DATA_OFFSET = 20;
    /**
     * Data type codes: odd values are signed and even values unsigned, paired as 8, 16 and 32
     * bits.
     */
    public final static int DATAU8  = 2;
    public final static int DATAU16 = 4;
    public final static int DATAU32 = 6;
    public final static int DATA8  = 1;
    public final static int DATA16 = 3;
    public final static int DATA32 = 5;

    public SonySDIOGetAllDevicePropData(PtpCamera camera) {
        super(camera);
    }
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
        if (responseCode == PtpConstants.ResponseDeviceBusy) {
            camera.onDeviceBusy(this, true);
        }
    }

    public void encodeCommand(ByteBuffer out) {
        encodeCommand(out, 0x9209, 200);
    }

    @Override
    protected void decodeData(ByteBuffer in, int len){
        Map<Short, Object> prop = new HashMap<>();

        int dataType, dataOption, dataListCount = 0, value;
        short dataPropertyCode;

        ((Buffer) in).position(DATA_OFFSET);

        // Each entry holds a 16-bit code, a 16-bit type, a 16-bit get/set field, the default and
        // current values sized by type, an 8-bit value mode, and then any range or list values.
        while(in.hasRemaining()) {
            dataPropertyCode = in.getShort();
            dataType = in.getShort();
            // Read only to move past it.
            short getSet = in.getShort();
            int sizeOfData = 0;

            // each entry holds a default value followed by the current value
            switch(dataType){
                case DATA8:
                case DATAU8:
                    in.get();
                    // The default is skipped. The unsigned type is masked, so byte 0xFF gives 255
                    // instead of -1.
                    value = dataType == DATAU8 ? in.get() & 0xFF : in.get();
                    sizeOfData = 1;
                    break;
                case DATA16:
                case DATAU16:
                    in.getShort();
                    value = dataType == DATAU16 ? in.getShort() & 0xFFFF : in.getShort();
                    sizeOfData = 2;
                    break;
                case DATA32:
                case DATAU32:
                    in.getInt();
                    // 32-bit values are not masked for either type.
                    value = in.getInt();
                    sizeOfData = 4;
                    break;
                default:
                    System.out.println("Invalid Data Type (" + dataType + ")!  Exiting...\n");
                    return;
            }


            dataOption = in.get();

            // OPTION (0) has no values after it; any option other than it, RANGE and LIST ends
            // decoding before the photo check.
            switch(dataOption){
                case OPTION:
                    dataListCount = 0;
                    break;
                case RANGE:
                    // A range is read as three values of the entry's size.
                    dataListCount = 3;
                    break;
                case LIST:
                    // For a list, a signed 16-bit count of values follows the mode byte.
                    dataListCount = in.getShort();
                    break;
                default:
                    System.out.println("Invalid Data Mode (" + dataOption + ")!  Exiting...\n");
                    return;
            }

            // Only the current value is kept, sign-extended for the signed types only: an unsigned
            // 16-bit 0x8001 is stored as 32769.
            prop.put(dataPropertyCode, value);

            // List values are read only to move past them and are never stored.
            int[] listValue = new int[dataListCount];
            // If fewer bytes remain than the values need, none of them are read.
            if (in.remaining() >= dataListCount * sizeOfData) {
                for(int i = 0; i < dataListCount; i++){
                    if(sizeOfData == 1){
                        listValue[i] = in.get();
                    }else if(sizeOfData == 2){
                        listValue[i] = in.getShort();
                    }else if(sizeOfData == 4){
                        listValue[i] = in.getInt();
                    }
                }
            }
        }

        // The cast holds because every map value is an autoboxed int. An absent property gives
        // null.
        Integer DPC_Sony_STILLMEDIA = (Integer)prop.get((short) 0xD215);

        if (DPC_Sony_STILLMEDIA == null || DPC_Sony_STILLMEDIA < 1) {
           System.out.println("No photo to download: "+(DPC_Sony_STILLMEDIA == null ? "null" : Integer.toHexString(DPC_Sony_STILLMEDIA)));
        } else {
            System.out.println("We have a photo to download! "+Integer.toHexString(DPC_Sony_STILLMEDIA));
            // Sony in-memory object handle, JPEG format
            camera.onEventObjectAdded(0xFFFFC001, 0x3801);
        }
    }
}
