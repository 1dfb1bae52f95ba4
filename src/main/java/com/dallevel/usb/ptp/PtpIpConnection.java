/*
 * Carries PTP commands over TCP (PTP/IP). A background thread opens the command socket, and
 * connect() runs the handshake: init request, event socket, open session, device info read, close
 * session. It then picks a camera class from the reported manufacturer. After that,
 * bulkTransferOut rewraps a USB-style PTP container into an operation request plus optional
 * start-data and data packets, while readResponse and bulkTransferIn turn incoming packets back
 * into PTP-style containers. Every outgoing request draws on the shared transactionId counter, and
 * the synchronized transfer methods keep concurrent callers from interleaving packets on the
 * single command stream.
 */
package com.dallevel.usb.ptp;

import com.dallevel.tcpip.DataBuffer;
import com.dallevel.usb.ptp.commands.Command;
import com.dallevel.usb.ptp.model.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PtpIpConnection implements PtpConnection {
    /**
     * TCP port used for both the command socket and the event socket.
     */
    private int port = 15740;
    /**
     * Chunk size used by readStream, also reported as both the in and the out packet limit.
     */
    private int maxPacketInSize = 32 * 1024;
    /**
     * Shared transaction counter: each command builder takes the current value and increments it,
     * and bulkTransferOut increments it after sending, so requests are numbered 1, 2, 3 and so on
     * across the handshake and later commands.
     */
    private int transactionId = 1;

    private Socket commandSock;
    private Socket eventSock;

    private DataInputStream in;
    private OutputStream out;

    /**
     * Connection number from the init reply; it is echoed in the event socket request and in the
     * open and close session requests.
     */
    private long sessionId;
    private int productId;
    private int vendorId;
    private DeviceInfo deviceInfo;
    private String ipAddress;
    private String name;
    private Camera.CameraListener listener;
    private PtpService ptpService;

    public PtpIpConnection(final String ipAddress, Camera.CameraListener listener, PtpService ptpService) {
        this.ipAddress = ipAddress;
        this.ptpService = ptpService;
        this.listener = listener;
        // connect in a background thread, retrying up to 10 times
        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean connected = false;
                int attempts = 0;
                // After ten failed attempts the thread ends without any report, leaving deviceInfo
                // null.
                while (!connected && attempts < 10) {
                    attempts++;
                    try {
                        commandSock = new Socket();
                        commandSock.setTcpNoDelay(true);
                        // Each attempt builds a fresh socket with Nagle disabled; a refused or
                        // slow connect throws into the catch, which waits 500 ms before the next
                        // attempt.
                        commandSock.connect(new InetSocketAddress(ipAddress, port), 500); //Timeout after 500ms
                        in = new DataInputStream(commandSock.getInputStream());
                        out = commandSock.getOutputStream();
                        connected = connect() != null;
                        // A null handshake result (refused, unknown manufacturer or an exception
                        // inside connect) closes both sockets so the next attempt starts clean;
                        // this path retries at once without the 500 ms pause.
                        if (!connected) {
                            close();
                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e2) {
                            // ignore
                        }
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Runs the whole handshake on the streams set by the constructor thread and returns the
     * matching camera. It returns null when the init is refused, when the manufacturer matches
     * neither string, or when any step throws; in that last case the message also goes to
     * listener.onError.
     */
    public Camera connect() {


        Camera camera = null;
        try {
            byte[] allData = createInitCommand();
            out.write(allData);
            out.flush();
            byte[] response = new byte[4096];
            // The init reply is taken from a single read of up to 4096 bytes and is assumed to
            // arrive whole.
            int read = in.read(response);
            DataBuffer resData = new DataBuffer(response);
            long packetLength = resData.readUInt32();
            long packetType = resData.readUInt32();
            if (packetType == 5) {
                // Initialization refused
                return null;
            }
            // After the 8-byte header come the connection number, the camera's 16-byte GUID as
            // four words and then its UTF-16 name; the GUID words are read only to move past them.
            sessionId = resData.readUInt32();
            long guid1 = resData.readUInt32();
            long guid2 = resData.readUInt32();
            long guid3 = resData.readUInt32();
            long guid4 = resData.readUInt32();


            name = resData.readUtf16String();

            // Fixed pauses separate the handshake steps; no reply on the event socket is ever read
            // here.
            Thread.sleep(100);

            //Create event socket
            eventSock = new Socket(ipAddress, port);
            byte[] createEvent = createEventCommand();
            OutputStream eventOut = eventSock.getOutputStream();
            eventOut.write(createEvent);

            Thread.sleep(100);

            //Open PTP session
            allData = createOpenSessionCommand();
            out.write(allData);
            out.flush();
            // The open-session reply lands in the same 4096-byte array and is not inspected.
            read = in.read(response); //Read response
            Thread.sleep(500);

            allData = getDeviceInfoCommand();
            out.write(allData);
            out.flush();
            byte[] rbuffer = new byte[1024];
            // Each packet is read whole, up to and with the response (type 7)
            DataBuffer buffer = new DataBuffer();
            byte[] packet;
            // Whole packets are appended until byte 4, the first byte of the type field, equals 7,
            // so the start-data and data packets and the response all end up in one buffer.
            do {
                packet = readStream();
                buffer.writeObject(packet);
            } while (packet[4] != 7);
            // These fixed reads walk the joined packets: first the 20-byte start-data packet
            // (length, type, transaction, and the 64-bit total size as low and high words), then
            // the 12-byte header of the next packet. readObject then returns what remains: the
            // payload followed by the trailing response packet.
            long length = buffer.readUInt32();
            long startDataType = buffer.readUInt32();
            long id = buffer.readUInt32();
            long dataLength = buffer.readUInt32();
            long dataLengthHigh = buffer.readUInt32();
            long endDataLength = buffer.readUInt32();
            long endDataType = buffer.readUInt32();
            long endDataTransactionId = buffer.readUInt32();

            byte[] data = buffer.readObject();

            // Only the first dataLength bytes are device info and the trailing response bytes are
            // dropped; for example, a size of 300 with 320 bytes remaining copies bytes 0 to 299.
            if (dataLength < 0 || dataLength > data.length) {
                throw new IOException("Invalid device info length: " + dataLength);
            }

            byte[] dataBuff = new byte[(int) (dataLength)];
            System.arraycopy(data, 0, dataBuff, 0, (int) dataLength);
            // DeviceInfo gets a little-endian buffer rewound to position 0, since put leaves the
            // position at the end.
            ByteBuffer dataBuffer = ByteBuffer.allocate((int) dataLength);
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
            dataBuffer.put(dataBuff, 0, dataBuff.length);
            ((Buffer) dataBuffer).position(0);
            deviceInfo = new DeviceInfo(dataBuffer, (int) dataLength);


            allData = createCloseSessionCommand();
            out.write(allData);
            // The close-session reply is read once into the 1024-byte buffer and ignored.
            read = in.read(rbuffer);

            Thread.sleep(250);

            // The manufacturer substring decides vendorId and which camera class is built; any
            // other value leaves camera null, so null is returned.
            if (deviceInfo.manufacture.contains("Canon")) {
                vendorId = PtpConstants.CanonVendorId;
                camera = new EosCamera(this, listener, ptpService);
            } else if (deviceInfo.manufacture.contains("Nikon")) {
                vendorId = PtpConstants.NikonVendorId;
                camera = new NikonCamera(this, listener, ptpService, deviceInfo);
            }
            if (camera != null) {
                return camera;
            }
        } catch (Exception e) {
            listener.onError(e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the init request: type 1, a GUID written as the words 1 to 4, then the UTF-16 host
     * name. The leading 44 is the packet's byte count, so changing the name means changing it too.
     * It is static because the discovery scanner sends the same request.
     */
    public static byte[] createInitCommand() {
        DataBuffer buff = new DataBuffer();
        buff.writeUInt32(44);
        buff.writeUInt32(1); // init command
        buff.writeUInt32(1); // guid 1
        buff.writeUInt32(2); // guid 2
        buff.writeUInt32(3); // guid 3
        buff.writeUInt32(4); // guid 4
        buff.writeUtf16String("SLR Booth");

        return buff.getData();
    }

    /**
     * Twelve bytes: length, type, and the connection number from the init reply.
     */
    private byte[] createEventCommand() {
        DataBuffer buff = new DataBuffer();
        buff.writeUInt32(12);
        buff.writeUInt32(3); // event command
        buff.writeUInt32(sessionId);
        return buff.getData();
    }

    /**
     * 22 bytes = 4 length + 4 type + 4 phase word + 2 operation code + 4 transaction + 4 session
     * parameter; it takes and advances transactionId.
     */
    private byte[] createOpenSessionCommand() {
        DataBuffer buff = new DataBuffer();
        buff.writeUInt32(22);
        buff.writeUInt32(6); // operation request
        buff.writeUInt32(1);    // data phase: none
        buff.writeUInt16(0x1002);
        buff.writeUInt32(transactionId++);
        buff.writeUInt32(sessionId);

        return buff.getData();
    }

    /**
     * Same layout as the open request but without the parameter, hence 18 bytes.
     */
    private byte[] getDeviceInfoCommand() {
        DataBuffer buff = new DataBuffer();
        buff.writeUInt32(18);
        buff.writeUInt32(6); // operation request
        buff.writeUInt32(1);    // data phase: none
        buff.writeUInt16(0x1001);
        buff.writeUInt32(transactionId++);

        return buff.getData();
    }

    /**
     * Same 22-byte layout as the open request, again carrying the session parameter.
     */
    private byte[] createCloseSessionCommand() {
        DataBuffer buff = new DataBuffer();
        buff.writeUInt32(22);
        buff.writeUInt32(6); // operation request
        buff.writeUInt32(1);    // data phase: none
        buff.writeUInt16(0x1003);
        buff.writeUInt32(transactionId++);
        buff.writeUInt32(sessionId);


        return buff.getData();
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
        if (commandSock != null) {
            try {
                commandSock.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (eventSock != null) {
            try {
                eventSock.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getMaxPacketInSize() {
        return maxPacketInSize;
    }

    @Override
    public int getMaxPacketOutSize() {
        return maxPacketInSize;
    }

    /**
     * Prints the signed byte values on one line.
     */
    public void printArray(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            System.out.print(bytes[i] + " ");
        }
        System.out.println();
    }


    @Override
    public synchronized int bulkTransferOut(byte[] buffer, int buffSize, byte[] data, int dataLength, int timeout) {
        try {
            DataBuffer dataBuffer = new DataBuffer();
            dataBuffer.writeObject(buffer, buffSize);
            long bufferLen = dataBuffer.readUInt32(); // buffer length

            int type = dataBuffer.readUInt16(); // container type
            int com = dataBuffer.readUInt16(); // command code
            long transId = dataBuffer.readUInt32(); // transaction ID
            byte[] toSend = dataBuffer.readObject();

            // Only command containers (type 1) produce a request packet; for other types, only the
            // data packets go out, and only when data is non-null.
            if (type == 1) {
                DataBuffer cmdBuffer = new DataBuffer();
                // 18 header bytes plus the parameters; for example, two 4-byte parameters give 26.
                cmdBuffer.writeUInt32(18 + toSend.length);
                cmdBuffer.writeUInt32(6);
                if (data != null)
                    cmdBuffer.writeUInt32(2); // data phase
                else
                    cmdBuffer.writeUInt32(1); // command phase
                cmdBuffer.writeUInt16(com);
                cmdBuffer.writeUInt32(transactionId);
                cmdBuffer.writeObject(toSend);
                out.write(cmdBuffer.getData());
            }

            if (data != null) {
                DataBuffer startDataBuffer = new DataBuffer();
                startDataBuffer.writeUInt32(20);
                startDataBuffer.writeUInt32(9); // start data packet
                startDataBuffer.writeUInt32(transactionId);
                // data is itself a PTP container with a 12-byte header, so the payload is
                // dataLength - 12. For example, dataLength 112 announces 100 bytes, and the data
                // packet's own length field is 112 = 12 header bytes + 100 payload bytes.
                startDataBuffer.writeUInt64(dataLength - 12);
                byte[] allData = startDataBuffer.getData();
                out.write(allData);

                DataBuffer buff = new DataBuffer();
                buff.writeUInt32(dataLength);
                buff.writeUInt32(12); // data packet
                buff.writeUInt32(transactionId);
                byte[] dataBuff = new byte[dataLength - 12];
                System.arraycopy(data, 12, dataBuff, 0, dataLength - 12);
                buff.writeObject(dataBuff);
                allData = buff.getData();
                out.write(allData);
            }
            // Advanced only after the request and its data have both used the same ID; an
            // exception skips the increment.
            transactionId++;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return buffSize;
    }


    @Override
    public synchronized int bulkTransferIn(byte[] buffer, int length, int timeout) {

        try {
            byte[] buff = new byte[length];
            int read = in.read(buff);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(buff, 0, read);
            DataBuffer buffer2 = new DataBuffer(baos.toByteArray());

            long packetLength = buffer2.readUInt32();
            long packetType = buffer2.readUInt32();

            // data packets map to PTP data containers, everything else to responses
            int ptpType;
            if (packetType == 10 || packetType == 12) {
                ptpType = 2;
            } else {
                ptpType = 3;
            }

            byte[] objData = buffer2.readObject();

            DataBuffer buffer3 = new DataBuffer();

            buffer3.writeUInt32(packetLength - 2);
            buffer3.writeUInt16(ptpType);
            buffer3.writeObject(objData);

            System.arraycopy(buffer3.getData(), 0, buffer, 0, buffer3.size());
            return buffer3.size();
        } catch(Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads exactly one PTP/IP packet: the 4-byte length, then the rest in chunks of at most
     * maxPacketInSize, each filled completely by readFully. A length under 4 or above
     * Integer.MAX_VALUE raises IOException, and a length of exactly 4 returns just the header. For
     * example, a length of 70000 reads 32768, 32768 and 4460 bytes after the header.
     */
    private byte[] readStream() throws Exception {
        try {
            // Read packet length
            byte[] header = new byte[4];
            in.readFully(header);
            DataBuffer buff = new DataBuffer(header);
            long length = buff.readUInt32();
            if (length < 4 || length > Integer.MAX_VALUE) {
                throw new IOException("Invalid packet length: " + length);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(header);
            int read = 4;

            int readLength = Math.min(maxPacketInSize, (int) length - 4);
            byte[] chunk = new byte[readLength];
            int count = 0;
            long start = System.currentTimeMillis();
            in.readFully(chunk);
            count = chunk.length;

            read += count;
            baos.write(chunk, 0, count);
            while (read < length && count > 0) {
                readLength = Math.min(maxPacketInSize, (int) (length - read));
                if (chunk.length != readLength) {
                    chunk = new byte[readLength];
                }
                in.readFully(chunk);

                count = chunk.length;
                read += count;
                baos.write(chunk, 0, count); // write what we read into the output stream
                baos.flush();
            }

            byte[] readData = baos.toByteArray();
            System.out.println("Read " + readData.length + " bytes in " + (System.currentTimeMillis() - start) + "ms");
            return readData;
        } catch(Exception e) {
            throw e;
        }
    }

    @Override
    public void readResponse(Command cmd) throws Exception {
        synchronized (this) {
            DataBuffer consolodatedData = new DataBuffer();
            int expectedTransId = transactionId;
            boolean done = false;
            while (!done) {
                byte[] response = readStream();
                DataBuffer dataBuffer = new DataBuffer(response);

                int length = (int) dataBuffer.readUInt32();
                int type = (int) dataBuffer.readUInt32();

                if (type == 7) // response packet
                {
                    int responseCode = dataBuffer.readUInt16();
                    long readTransId = dataBuffer.readUInt32();
                    // Done but may have data
                    // Encode data as a PTP packet
                    length -= 14; // data length without the packet header
                    // 14 = length, type, 2-byte response code and transaction; whatever the packet
                    // declares beyond that is its parameters.
                    byte[] data = dataBuffer.readObject(length);

                    consolodatedData.writeUInt32(data.length);
                    // Make it look like a PTP buffer
                    consolodatedData.writeUInt16(3);
                    consolodatedData.writeUInt16(responseCode);
                    consolodatedData.writeUInt32(readTransId);
                    consolodatedData.writeObject(data);
                    ByteBuffer b = ByteBuffer.allocate(consolodatedData.size());
                    b.order(ByteOrder.LITTLE_ENDIAN);
                    ((Buffer) b).position(0);
                    b.put(consolodatedData.getData());
                    ((Buffer) b).position(0);
                    cmd.receivedRead(b);
                    consolodatedData = new DataBuffer();
                    done = true;

                } else if (type == 9) // init data packet
                {
                    long transId = dataBuffer.readUInt32();
                    long dataLength = dataBuffer.readUInt64();
                    // Read next packet
                    consolodatedData.writeUInt32(dataLength);
                    consolodatedData.writeUInt16(2); // data
                    consolodatedData.writeUInt16(0x0000);
                    consolodatedData.writeUInt32(transId);
                } else if (type == 10) // data packet
                {
                    long transId = dataBuffer.readUInt32();
                    // 12 = the length, type and transaction words of the data packet header.
                    length -= 12;
                    byte[] data = dataBuffer.readObject(length);

                    consolodatedData.writeObject(data);
                } else if (type == 12) // end data packet
                {
                    long transId = dataBuffer.readUInt32();
                    length -= 12;
                    byte[] data = dataBuffer.readObject(length);

                    consolodatedData.writeObject(data);
                    // Encode data as a PTP packet
                    ByteBuffer b = ByteBuffer.allocate(consolodatedData.size());
                    b.order(ByteOrder.LITTLE_ENDIAN);
                    ((Buffer) b).position(0);
                    b.put(consolodatedData.getData());
                    ((Buffer) b).position(0);
                    cmd.receivedRead(b);
                    consolodatedData = new DataBuffer();
                }
                // Bytes past the declared packet length are reported but discarded.
                if (dataBuffer.available() > 0) {
                    System.out.println("We have " + dataBuffer.available() + " bytes leftover");
                }
            }
        }
    }

    @Override
    public void requestWait() {

    }
}
