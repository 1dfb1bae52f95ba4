/*
 * Exercises the camera protocol layers without hardware. A Robolectric shadow of
 * UsbDeviceConnection answers bulk transfers like a camera, and PTP/IP connections get byte
 * streams put into their private fields by reflection. Helpers build the wire format: container
 * writes a 12-byte little-endian header, le packs mixed values, and device and usb assemble a
 * device with one interface and a bulk IN and a bulk OUT endpoint. The tests cover opening the
 * vendor's camera class on attach, reading whole and broken containers and packets, a connect
 * handshake whose data arrives split, event and property parsing, and the little-endian buffer
 * type underneath.
 */
package com.dallevel.usb.ptp;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dallevel.tcpip.DataBuffer;
import com.dallevel.usb.ptp.commands.SimpleCommand;
import com.dallevel.usb.ptp.commands.nikon.NikonEventCheckCommand;
import com.dallevel.usb.ptp.commands.sony.SonySDIOGetAllDevicePropData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PtpRulesTest.UsbCamera.class)
public class PtpRulesTest {

    /**
     * A USB camera behind the connection: each command container sent gets an OK response
     * container; containers queued with answer are read first, at most one per bulk transfer.
     * With none left a read fails, and after 50 failures it throws, so a reader that never stops ends.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbCamera extends ShadowUsbDeviceConnection {
        /**
         * The operation code of every command container sent, in order. It is a copy-on-write list
         * because camera worker threads add to it while the test reads it.
         */
        final List<Integer> ops = new CopyOnWriteArrayList<>();
        /**
         * Containers waiting to be read; the head is used up across as many reads as its size
         * needs.
         */
        final ArrayDeque<ByteBuffer> in = new ArrayDeque<>();
        /**
         * Reads that found nothing queued, counted over the whole life of the shadow.
         */
        int failures;

        /**
         * Queues containers behind any that are still unread. It is synchronized with bulkTransfer
         * because another thread may be running that method.
         */
        synchronized void answer(byte[]... containers) {
            for (byte[] c : containers) {
                in.add(ByteBuffer.wrap(c));
            }
        }

        @Implementation
        protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // OUT transfers come from the host. Bytes 4 and 6 of the header hold the type and the
            // code, and only type 1 gets an answer.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                ByteBuffer c = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
                if (c.getShort(4) == 1) {
                    ops.add(c.getShort(6) & 0xFFFF);
                    // The reply copies the transaction id from bytes 8 to 11, so it matches the
                    // command that was just sent.
                    answer(container(3, 0x2001, c.getInt(8)));
                }
                // Every OUT transfer reports that its full length was sent.
                return length;
            }
            ByteBuffer next = in.peek();
            if (next == null) {
                if (++failures > 50) {
                    throw new IllegalStateException("read " + failures + " times with no data");
                }
                // -1 reports a failed transfer; it shows up in the reader's error message as -1
                // bytes.
                return -1;
            }
            // A container longer than the requested length is handed out over several calls, and
            // it leaves the queue only once it is drained.
            int n = Math.min(length, next.remaining());
            next.get(buffer, 0, n);
            if (!next.hasRemaining()) {
                in.remove();
            }
            return n;
        }
    }

    /**
     * Builds a USB container in little-endian order: the total length including the 12-byte
     * header, a 16-bit type and a 16-bit code, a 32-bit transaction id, then the data. With 40000
     * data bytes, the length field is 40012.
     */
    static byte[] container(int type, int code, int transaction, byte... data) {
        return ByteBuffer.allocate(12 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(12 + data.length)
                .putShort((short) type).putShort((short) code).putInt(transaction).put(data).array();
    }

    /**
     * Packs values little-endian into a 2048-byte scratch buffer and returns only the bytes
     * written. A Short takes 2 bytes, a Byte takes 1 and a byte array takes its own length;
     * anything else is cast to Integer and takes 4, so a bare literal such as 20 becomes four
     * bytes. Packing more than 2048 bytes throws.
     */
    static byte[] le(Object... values) {
        ByteBuffer b = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        for (Object v : values) {
            if (v instanceof Short) {
                b.putShort((Short) v);
            } else if (v instanceof Byte) {
                b.put((Byte) v);
            } else if (v instanceof byte[]) {
                b.put((byte[]) v);
            } else {
                b.putInt((Integer) v);
            }
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    /**
     * Address 0x81 has the IN bit and comes first, 0x02 is OUT, and endpoint type 2 is bulk. The
     * device name ends in the low three bits of the vendor id.
     */
    static UsbDevice device(int vendor) {
        UsbInterface iface = new UsbInterface(0, 0, "PTP", 6, 1, 1);
        iface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0, 0);
        config.setInterfaces(new UsbInterface[]{iface});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (vendor & 7), vendor, 1, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens the device through the shadowed manager, so the UsbDeviceConnection it wraps is backed
     * by UsbCamera, and passes the IN endpoint before the OUT one.
     */
    static PtpUsbConnection usb(int vendor) {
        UsbDevice d = device(vendor);
        UsbInterface iface = d.getInterface(0);
        return new PtpUsbConnection(usbManager().openDevice(d), iface.getEndpoint(0), iface.getEndpoint(1), vendor, 1,
                iface, d, RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the wrapped connection from PtpUsbConnection's private field and returns its UsbCamera
     * shadow, through which a test queues replies and reads the codes that were sent.
     */
    static UsbCamera camera(PtpUsbConnection usb) throws Exception {
        Field f = PtpUsbConnection.class.getDeclaredField("connection");
        f.setAccessible(true);
        return Shadow.extract(f.get(usb));
    }

    @Test
    public void usbAttachOpensTheCameraClassOfTheVendor() throws Exception {
        List<PtpCamera> started = new ArrayList<>();
        // Records each camera whose worker starts, while keeping the service's own handling.
        PtpService service = new PtpService() {
            @Override
            public void onWorkerStarted(PtpCamera camera) {
                super.onWorkerStarted(camera);
                started.add(camera);
            }
        };
        int[] vendors = {PtpConstants.CanonVendorId, PtpConstants.NikonVendorId, PtpConstants.SonyVendorId};
        Class<?>[] classes = {EosCamera.class, NikonCamera.class, SonyCamera.class};
        for (int i = 0; i < vendors.length; i++) {
            UsbDevice d = device(vendors[i]);
            // Registers the device with permission granted before the attach intent arrives.
            shadowOf(usbManager()).addOrUpdateUsbDevice(d, true);
            service.initialize(RuntimeEnvironment.getApplication(),
                    new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
            // Each attach starts one camera, so the i-th camera started belongs to the i-th
            // vendor.
            PtpCamera camera = started.get(i);
            assertEquals(classes[i], camera.getClass());
            // The session opens on another thread, so the test polls up to 100 × 20 ms = 2 s.
            for (int t = 0; t < 100 && !camera.isSessionOpen(); t++) {
                Thread.sleep(20);
            }
            assertTrue(camera.isSessionOpen());
            // The camera saw 0x1001 and then 0x1002 as its first two commands.
            assertEquals(Arrays.asList(0x1001, 0x1002), camera(((PtpUsbConnection) camera.connection)).ops.subList(0, 2));
            // Shuts down and unplugs before the next vendor, so only one device is present at a
            // time.
            service.shutdown();
            shadowOf(usbManager()).removeUsbDevice(d);
        }
    }

    @Test
    public void usbContainersAreReadInPiecesAndBadOnesRefused() throws Exception {
        PtpUsbConnection usb = usb(PtpConstants.NikonVendorId);
        UsbCamera camera = camera(usb);
        // The last byte is nonzero, so losing the tail of the data would fail the compare.
        byte[] jpeg = new byte[40000];
        jpeg[39999] = 7;
        // A data container followed by the response container for transaction 5.
        camera.answer(container(2, 0x1009, 5, jpeg), container(3, 0x2001, 5));
        SimpleCommand get = new SimpleCommand(null, 0x1009, 1);
        usb.readResponse(get);
        assertArrayEquals(jpeg, get.getData());
        assertEquals(0x2001, get.getResponseCode());

        // One message per case in answers. A 5-byte read is shorter than a header. A header whose
        // length field says 8 is below the 12 bytes read. A container cut at 32768 of 40012 bytes
        // runs dry. With nothing queued, the read returns -1, so null in answers queues nothing.
        String[] errors = {"Couldn't read header, only 5 bytes available!", "Invalid container length 8, 12 bytes read!",
                "Couldn't read container, only 32768 of 40012 bytes read!", "Couldn't read header, only -1 bytes available!"};
        byte[][] answers = {new byte[5], le(8, (short) 3, (short) 0x2001, 5), Arrays.copyOf(container(2, 0x1009, 6, jpeg), 32768), null};
        for (int i = 0; i < errors.length; i++) {
            if (answers[i] != null) {
                camera.answer(answers[i]);
            }
            try {
                usb.readResponse(new SimpleCommand(null, 0x1001));
                fail();
            } catch (Exception e) {
                assertEquals(errors[i], e.getMessage());
            }
        }
    }

    /**
     * Concatenates the packets back to back into one stream of at most 1024 bytes.
     */
    static DataInputStream packets(byte[]... packets) {
        ByteBuffer all = ByteBuffer.allocate(1024);
        for (byte[] p : packets) {
            all.put(p);
        }
        return new DataInputStream(new ByteArrayInputStream(all.array(), 0, all.position()));
    }

    @Test
    public void ptpIpPacketsBecomeContainersAndBadOnesFail() throws Exception {
        // Built with null arguments; its private in stream is then set by reflection.
        PtpIpConnection ip = new PtpIpConnection(null, null, null);
        Field in = PtpIpConnection.class.getDeclaredField("in");
        in.setAccessible(true);
        // Each packet starts with its length and type. Type 9 carries transaction 5 and then 6 as
        // a 64-bit value, which equals the 4 + 2 data bytes that follow in the type 10 and type 12
        // packets. The 32-bit 0x04030201 goes out as bytes 1, 2, 3, 4, and with 5 and 6 these make
        // the expected data. The type 7 packet holds the response code and then the transaction
        // id.
        in.set(ip, packets(le(20, 9, 5, 6, 0), le(16, 10, 5, 0x04030201), le(14, 12, 5, (byte) 5, (byte) 6),
                le(14, 7, (short) 0x2001, 5)));
        SimpleCommand get = new SimpleCommand(null, 0x1009, 1);
        ip.readResponse(get);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, get.getData());
        assertEquals(0x2001, get.getResponseCode());

        // A packet length of 2 is refused.
        in.set(ip, packets(le(2, 7)));
        try {
            ip.readResponse(new SimpleCommand(null, 0x1001));
            fail();
        } catch (Exception e) {
            assertEquals("Invalid packet length: 2", e.getMessage());
        }
        // A length of 20 with only 10 bytes behind it ends the stream partway through the packet.
        in.set(ip, packets(le(20, 7, (short) 0x2001)));
        try {
            ip.readResponse(new SimpleCommand(null, 0x1001));
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void ptpIpDeviceInfoIsReadWholeAcrossSegments() throws Exception {
        PtpIpConnection ip = new PtpIpConnection(null, null, null);
        // A loopback listener on a free port, backlog 1; its port is the one set on the connection
        // below.
        try (ServerSocket events = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // 1083 bytes. Fields fill offsets 0 to 14, with 520 as the 32-bit value at offset 11,
            // and position(1055) skips the 520 × 2 = 1040 bytes that follow it. Then come 16 zero
            // bytes, a length byte of 5 and four little-endian UTF-16 chars, and the zero left
            // after them serves as the fifth char.
            byte[] info = ByteBuffer.allocate(1083).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 100).putInt(0).putShort((short) 100)
                    .put((byte) 0).putShort((short) 0).putInt(520).position(1055).putLong(0).putLong(0)
                    .put((byte) 5).putChar('S').putChar('o').putChar('n').putChar('y').array();
            // One reply made of three packets: a type 9 packet giving 1083 as the data size, a
            // type 12 packet of 12 + 1083 = 1095 bytes that carries info, and the response to
            // transaction 2.
            byte[] reply = le(20, 9, 2, 1083, 0, 1095, 12, 2, info, 14, 7, (short) 0x2001, 2);
            // The stream answers in turn with a 36-byte type 2 packet, the response to transaction
            // 1, the reply split after byte 600, and the response to transaction 3.
            // SequenceInputStream serves one piece per read, so a single read cannot take the
            // whole data packet.
            DataInputStream in = new DataInputStream(new SequenceInputStream(Collections.enumeration(Arrays.asList(
                    new ByteArrayInputStream(le(36, 2, 1, 0, 0, 0, 0, (short) 'X', (short) 0, 0x10000)),
                    new ByteArrayInputStream(le(14, 7, (short) 0x2001, 1)), new ByteArrayInputStream(reply, 0, 600),
                    new ByteArrayInputStream(reply, 600, reply.length - 600), new ByteArrayInputStream(le(14, 7, (short) 0x2001, 3))))));
            Object[] values = {"127.0.0.1", events.getLocalPort(), in, new ByteArrayOutputStream()};
            String[] names = {"ipAddress", "port", "in", "out"};
            for (int i = 0; i < names.length; i++) {
                Field f = PtpIpConnection.class.getDeclaredField(names[i]);
                f.setAccessible(true);
                f.set(ip, values[i]);
            }
            // connect returns null here, and the manufacturer string is read whole from the split
            // reply.
            assertNull(ip.connect());
            assertEquals("Sony", ip.getDeviceInfo().manufacture);
            // -1 shows that every queued byte was used, so connect read exactly these packets.
            assertEquals(-1, in.read());
        } finally {
            ip.close();
        }
    }

    @Test
    public void nikonEventsAreDecodedUpToTheCountOrTheEnd() {
        List<String> seen = new CopyOnWriteArrayList<>();
        NikonCamera nikon = new NikonCamera(usb(PtpConstants.NikonVendorId), null, null, null) {
            @Override
            public void onEventObjectAdded(int handle) {
                seen.add("added " + handle);
            }

            @Override
            public void onEventDevicePropChanged(int property) {
                seen.add("property " + Integer.toHexString(property));
            }

            @Override
            public void onEventCaptureComplete() {
                seen.add("complete");
            }
        };
        // A 16-bit count of 4, then pairs of a code and a 32-bit parameter. 0x4002 with 5 reports
        // an added object, 0x4006 with 0x5007 a changed property, 0xC101 with 9 nothing the
        // overrides see, and 0x400D a finished capture.
        byte[] events = le((short) 4, (short) 0x4002, 5, (short) 0x4006, 0x5007, (short) 0xC101, 9, (short) 0x400D, 0);
        new NikonEventCheckCommand(nikon).receivedRead(ByteBuffer.wrap(container(2, 0x90C7, 1, events)).order(ByteOrder.LITTLE_ENDIAN));
        assertEquals(Arrays.asList("added 5", "property 5007", "complete"), seen);

        seen.clear();
        // The count says 3, but the data stops after one full event and a bare code. Only the
        // first event is reported, and parsing ends at the end of the data without throwing.
        events = le((short) 3, (short) 0x4002, 6, (short) 0x4002);
        new NikonEventCheckCommand(nikon).receivedRead(ByteBuffer.wrap(container(2, 0x90C7, 2, events)).order(ByteOrder.LITTLE_ENDIAN));
        assertEquals(Arrays.asList("added 6"), seen);
        nikon.shutdown();
    }

    @Test
    public void sonyPropertyDumpReportsAPhotoInMemory() {
        List<String> seen = new CopyOnWriteArrayList<>();
        SonyCamera sony = new SonyCamera(usb(PtpConstants.SonyVendorId), null, null) {
            @Override
            public void onEventObjectAdded(int handle, int format) {
                seen.add(Integer.toHexString(handle) + " " + Integer.toHexString(format));
            }
        };
        // u16 f-number with a list of two, then the still-media property (u8 with a range)
        byte[] fNumber = le((short) 0x5007, (short) 4, (short) 1, (short) 560, (short) 560, (byte) 2, (short) 2, (short) 280, (short) 560);
        // Each dump begins with two 32-bit zeros, followed by property records. A record holds a
        // code, a 16-bit type, a 16-bit 1, default and current values sized by the type, and a
        // form byte, then either a range of three values or a counted list. Dumps 1 and 2 differ
        // only in the current value of 0xD215, 1 against 0. Dump 3 puts 0xD215 first and ends with
        // a short 0x5005 record.
        byte[][] dumps = {
                le(0, 0, fNumber, (short) 0xD215, (short) 2, (short) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 9, (byte) 1),
                le(0, 0, fNumber, (short) 0xD215, (short) 2, (short) 1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 9, (byte) 1),
                le(0, 0, (short) 0xD215, (short) 2, (short) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 9, (byte) 1,
                        (short) 0x5005, (short) 7, (short) 1),
                // a property with no range or list before it; an unsigned 16-bit value with its high bit set
                le(0, 0, (short) 0x5001, (short) 2, (short) 1, (byte) 80, (byte) 80, (byte) 0,
                        (short) 0xD215, (short) 2, (short) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 9, (byte) 1),
                le(0, 0, (short) 0xD215, (short) 4, (short) 1, (short) 0, (short) 0x8001, (byte) 1, (short) 0, (short) -1, (short) 1)};
        for (byte[] dump : dumps) {
            new SonySDIOGetAllDevicePropData(sony).receivedRead(ByteBuffer.wrap(container(2, 0x9209, 1, dump)).order(ByteOrder.LITTLE_ENDIAN));
        }
        // Across the five dumps there must be exactly three reports, each with handle 0xFFFFC001
        // and format 0x3801, both printed as the hex of their int values.
        assertEquals(Collections.nCopies(3, "ffffc001 3801"), seen);
        sony.shutdown();
    }

    @Test
    public void dataBufferIsLittleEndianWithNullEndedUtf16() {
        DataBuffer out = new DataBuffer();
        // Each write appends in little-endian order: 0xBEEF as EF BE, 0xCAFEF00D as 0D F0 FE CA,
        // and the 64-bit value from 08 down to 01.
        out.writeUInt16(0xBEEF);
        out.writeUInt32(0xCAFEF00DL);
        out.writeUInt64(0x0102030405060708L);
        // Two UTF-16LE units, N and then é (0xE9), with no length prefix and a 16-bit zero after
        // them.
        out.writeUtf16String("Né");
        // Writes only the first 2 of the 3 bytes.
        out.writeObject(new byte[]{9, 8, 7}, 2);
        assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBE, 0x0D, (byte) 0xF0, (byte) 0xFE, (byte) 0xCA, 8, 7, 6, 5, 4,
                3, 2, 1, 'N', 0, (byte) 0xE9, 0, 0, 0, 9, 8}, out.getData());

        DataBuffer in = new DataBuffer(out.getData());
        assertEquals(0xBEEF, in.readUInt16());
        assertEquals(0xCAFEF00DL, in.readUInt32());
        assertEquals(0x0102030405060708L, in.readUInt64());
        assertEquals("Né", in.readUtf16String());
        // After the string and its terminator only the 2 object bytes remain, and readObject
        // returns all of them.
        assertEquals(2, in.available());
        assertArrayEquals(new byte[]{9, 8}, in.readObject());
        // With no terminator, reading stops at the end of the data and the odd last byte, C, is
        // dropped.
        assertEquals("AB", new DataBuffer(new byte[]{'A', 0, 'B', 0, 'C'}).readUtf16String());
    }
}
