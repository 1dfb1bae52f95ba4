/*
 * Carries PTP traffic over an Android USB connection: commands and data go out on the bulk-out
 * endpoint, and readResponse rebuilds each container arriving on the bulk-in endpoint before
 * handing it to the command. The constructor claims the interface and prepares three IN requests.
 * close releases those requests, the interface and the connection, and refreshConnection runs
 * close and then opens the same device again through UsbManager. The connection, endpoint and
 * interface fields are shared by every transfer method, so each one acts on whichever connection
 * is currently held.
 */
package com.dallevel.usb.ptp;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.dallevel.usb.ptp.commands.Command;
import com.dallevel.usb.ptp.commands.InitiateCaptureCommand;
import com.dallevel.usb.ptp.commands.eos.EosTakePictureCommand;
import com.dallevel.usb.ptp.commands.nikon.NikonGetLiveViewImageCommand;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PtpUsbConnection implements PtpConnection {

    private UsbDeviceConnection connection;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private int vendorId;
    private int productId;
    private UsbInterface iface;
    
    private ByteBuffer fullIn;
    private ByteBuffer bigIn1;
    private ByteBuffer bigIn2;
    private ByteBuffer bigIn3;
    /**
     * Fixed capacity of each of the three bigIn buffers; fullInSize starts at the same 16384
     * bytes.
     */
    private final int bigInSize = 16384;
    private int fullInSize = 16384;
    private ByteBuffer smallIn;

    private UsbDevice device;
    private Context context;
    private UsbRequest inRequest1;
    private UsbRequest inRequest2;
    private UsbRequest inRequest3;

    public PtpUsbConnection(UsbDeviceConnection con, UsbEndpoint bulkIn, UsbEndpoint bulkOut,
            int vendorId, int productId, UsbInterface iface, UsbDevice device, Context context) {
        this.connection = con;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
        this.vendorId = vendorId;
        this.productId = productId;
        this.iface = iface;
        this.device = device;
        this.context = context;

        // Claiming and request setup are skipped when either value is null, which leaves the
        // inRequest fields null; close checks inRequest1 for that case.
        if (connection != null && iface != null) {
            connection.claimInterface(this.iface, true);

            inRequest1 = createInRequest();
            inRequest2 = createInRequest();
            inRequest3 = createInRequest();
        }
        
        // Sized to the larger of 32768 and the bulk-out endpoint's packet size, so bulkOut must be
        // non-null here. Every buffer uses little-endian order, the byte order of PTP containers.
        smallIn = ByteBuffer.allocate(Math.max(getMaxPacketInSize(), getMaxPacketOutSize()));
        smallIn.order(ByteOrder.LITTLE_ENDIAN);

        bigIn1 = ByteBuffer.allocate(bigInSize);
        bigIn1.order(ByteOrder.LITTLE_ENDIAN);

        bigIn2 = ByteBuffer.allocate(bigInSize);
        bigIn2.order(ByteOrder.LITTLE_ENDIAN);

        bigIn3 = ByteBuffer.allocate(bigInSize);
        bigIn3.order(ByteOrder.LITTLE_ENDIAN);

        fullIn = ByteBuffer.allocate(fullInSize);
        fullIn.order(ByteOrder.LITTLE_ENDIAN);
        
    }

    @Override
    public int getVendorId() {
        return vendorId;
    }

    @Override
    public int getProductId() {
        return productId;
    }

    @Override
    public void close() {
        if (connection != null) {
            // Only inRequest1 is tested because the constructor and refreshConnection create all
            // three in the same block; they are closed in reverse order of creation, before the
            // interface is released.
            if (inRequest1 != null) {
                inRequest3.close();
                inRequest2.close();
                inRequest1.close();
            }

            if (iface != null){
                connection.releaseInterface(this.iface);
            }
            connection.close();
        }
    }

    @Override
    public int getMaxPacketInSize() {
        // A fixed 32768 that does not depend on bulkIn; readResponse uses it as the most it asks
        // for in any one read.
        return 32768;
    }

    @Override
    public int getMaxPacketOutSize() {
        return bulkOut.getMaxPacketSize();
    }

    public UsbRequest createInRequest() {
        UsbRequest request = new UsbRequest();
        // Needs a non-null connection; the request is bound to the bulk-in endpoint.
        request.initialize(this.connection, this.bulkIn);
        return request;
    }

    @Override
    public int bulkTransferOut(byte[] data, int length, byte[] varData, int varLength, int timeout) {
        if (connection != null) {
            int sent = connection.bulkTransfer(this.bulkOut, data, length, timeout);
            // The variable part is sent only when the first transfer did not fail.
            if (varData != null && sent >= 0) {
                sent = connection.bulkTransfer(this.bulkOut, varData, varLength, timeout);
            }
            // The count reported is length + varLength, not what bulkTransfer returned, e.g. 12
            // and 8 give 20; a negative result from the last transfer made turns it into -1.
            return sent < 0 ? -1 : length + varLength;
        }
        // A null connection, for instance after refreshConnection could not open the device, also
        // gives -1.
        return -1;
    }

    public int bulkTransferOut(byte[] data, int length, int timeout) {
        return connection.bulkTransfer(this.bulkOut, data, length, timeout);
    }

    @Override
    public int bulkTransferIn(byte[] data, int length, int timeout) {
        return connection.bulkTransfer(this.bulkIn, data, length, timeout);
    }

    public void refreshConnection() {
        // The connection is replaced and the interface claimed again. openDevice returns null if the
        // device can't be opened.
        close();
        connection = ((UsbManager) this.context.getSystemService(Context.USB_SERVICE)).openDevice(this.device);
        // When openDevice returned null, the old requests stay closed and no new ones are made.
        if (connection != null && iface != null) {
            connection.claimInterface(this.iface, true);
            inRequest1 = createInRequest();
            inRequest2 = createInRequest();
            inRequest3 = createInRequest();
        }
    }

    @Override
    public void readResponse(Command command) throws Exception {
        boolean readAll = false;
        if (command instanceof EosTakePictureCommand) {
            readAll = true;
        } else if (command instanceof InitiateCaptureCommand) {
            readAll = true;
        } else if (command instanceof NikonGetLiveViewImageCommand) {
            readAll = false;
        }

        // Each pass reads one whole container, and passes repeat until the command reports its
        // response received, so a command that needs several containers is fed each one in turn.
        while (!command.hasResponseReceived()) {
            int size = getMaxPacketInSize();
            // A fresh buffer for every pass with position 0, so getInt below reads the first four
            // bytes of this container.
            ByteBuffer smallBuffer = ByteBuffer.allocate(Math.max(getMaxPacketInSize(), getMaxPacketOutSize()));
            smallBuffer.order(ByteOrder.LITTLE_ENDIAN);
            smallBuffer.position(0);

            int readSize = 0;
			// Zero-byte reads are retried with no delay and no limit; only a positive count or a
			// failure leaves this loop.
			while (readSize == 0) {
				readSize = bulkTransferIn(smallBuffer.array(), size, 10000);
			}
            if (readSize == -1) {
                // possibly a stale connection: retry a few times,
                // re-claiming the interface before each new read
                int retries = 0;
                while (readSize == -1 && retries < 5) {
                    retries++;
                    Thread.sleep(250);
                    System.out.println("Possible stale connection " + retries);
                    // The interface is released and claimed again before each retry; after five
                    // failures readSize is still -1 and the header check below throws.
                    connection.releaseInterface(iface);
                    connection.claimInterface(iface, true);

                    readSize = bulkTransferIn(smallBuffer.array(), size, 10000);
                }
            }

            // Fewer than 12 bytes cannot hold the container header, whose first four bytes give
            // the total length.
            if (readSize < 12) {
                throw new Exception(String.format("Couldn't read header, only %d bytes available!", readSize));
            }

            // first 4 bytes are the length of the data in the container
            int length = smallBuffer.getInt();
            
            // Above 64 MiB (67108864), the container is refused without reading further.
            if (length > 64*1024*1024) {
            	// container too large, give up
            	throw new Exception(String.format("Container too large, %d bytes!", length));
			}

            // The declared length counts the whole container, header included, so it can be
            // neither below 12 nor below what the first read already returned; e.g. a header
            // claiming 12 after 20 bytes arrived is rejected.
            if (length < 12 || length < readSize) {
                throw new Exception(String.format("Invalid container length %d, %d bytes read!", length, readSize));
            }

            ByteBuffer buffer = ByteBuffer.allocate(length);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(smallBuffer.array(), 0, readSize);

            // Worked example: for length 70000 with 32768 bytes in the first read, the next read
            // asks for 32768, then min(32768, 4464) = 4464, ending at exactly 70000, so no read
            // runs past the container.
            while (readSize < length) {
                int readNextSize = Math.min(size, length - readSize);
                // create new small buffer instead of clearing the main one
                // since bulkTransferIn will write over the end
                byte[] nextBuffer = new byte[readNextSize];
                int readRead = 0;
                // Unlike the header loop, empty reads here wait 5 ms between attempts.
                while (readRead == 0) {
                    readRead = bulkTransferIn(nextBuffer, readNextSize, 10000);
                    if (readRead == 0) {
                        Thread.sleep(5);
                    }
                }

                // A failed read ends the container; only positive counts advance readSize.
                if (readRead < 0) {
                    throw new Exception(String.format("Couldn't read container, only %d of %d bytes read!", readSize, length));
                }
                if (readRead > 0) {
                    // copy the read data
                    baos.write(nextBuffer, 0, readRead);
                    readSize += readRead;
                }
            }

            // The collected bytes total exactly length and fill the buffer, which is rewound so
            // the command parses from the header.
            buffer.put(baos.toByteArray());
            buffer.position(0);

            try {
                command.receivedRead(buffer);
            } catch (RuntimeException rte) {
                // Parse failures are printed and rethrown as a checked Exception naming the
                // command class and the container length.
                rte.printStackTrace();
                throw new Exception(String.format("Error parsing %s with length %d",
                        command.getClass().getSimpleName(), length));

            }

        } // while
    }

    @Override
    public void requestWait() {
        // Blocks until a queued UsbRequest on this connection completes.
        connection.requestWait();
    }

}
