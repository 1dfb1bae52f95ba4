// A plain stand-in for a Wi-Fi camera (a Nikon, or a Canon EOS), a device that can't be had here: it speaks PTP/IP
// (CIPA DC-005) on 127.0.0.1:15740 as the app's PtpIpConnection and camera classes expect, and keeps a store of real JPEGs.
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import javax.imageio.ImageIO;

public class StandInCamera {
    public static final int PORT = 15740;
    static final int OK = 0x2001, SESSION_NOT_OPEN = 0x2003, NOT_SUPPORTED = 0x2005, INVALID_HANDLE = 0x2009,
            DEVICE_BUSY = 0x2019, SESSION_ALREADY_OPEN = 0x201E, NOT_LIVE_VIEW = 0xA00B;
    static final int STORAGE_ID = 0x00010001;
    static final int NIKON_LV_HEADER = 384;
    static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (String s : ("1001 GetDeviceInfo,1002 OpenSession,1003 CloseSession,1004 GetStorageIDs,1008 GetObjectInfo,"
                + "1009 GetObject,100B DeleteObject,100E InitiateCapture,1014 GetDevicePropDesc,90C1 AfDrive,9204 MfDrive,"
                + "9110 SetDevicePropValueEx,9154 DoAf,9155 DriveLens,9160 AfCancel,90C7 GetEvent,90C8 DeviceReady,9201 StartLiveView,"
                + "9202 EndLiveView,9203 GetLiveViewImage,920A StartMovieRecInCard,920B EndMovieRec,910F RemoteRelease,"
                + "9114 SetRemoteMode,9115 SetEventMode,9116 GetEvent,9151 InitiateViewfinder,"
                + "9152 TerminateViewfinder,9153 GetViewFinderData").split(",")) {
            NAMES.put(Integer.parseInt(s.substring(0, 4), 16), s.substring(5));
        }
    }

    private final boolean canon;
    private final String manufacturer;
    private final byte[] givenJpeg;
    private final ServerSocket server;
    private DatagramSocket ssdp;
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, byte[]> store = new LinkedHashMap<>();
    private final List<int[]> events = new ArrayList<>();
    private final List<Integer> operations = Collections.synchronizedList(new ArrayList<>());
    // device properties: code -> {data type, current value, allowed values...}
    private final Map<Integer, int[]> props = new LinkedHashMap<>();
    private int nextHandle = 1, nextConnection = 1, frames;
    private boolean liveView, liveViewStarting, recording;
    private volatile boolean running = true;

    private StandInCamera(String manufacturer, File jpeg) throws IOException {
        this.canon = "Canon".equalsIgnoreCase(manufacturer);
        this.manufacturer = canon ? "Canon" : "Nikon";
        this.givenJpeg = jpeg == null ? null : Files.readAllBytes(jpeg.toPath());
        props.put(0x5001, new int[]{0x0002, 80});                          // battery level
        props.put(0x5005, new int[]{0x0004, 2, 2, 4, 6});                  // white balance
        props.put(0x5007, new int[]{0x0004, 560, 280, 400, 560, 800});     // f-number
        props.put(0x500D, new int[]{0x0006, 80, 40, 80, 166, 333});        // exposure time
        props.put(0x500E, new int[]{0x0004, 2, 1, 2, 3, 4});               // program mode
        props.put(0x500F, new int[]{0x0004, 200, 100, 200, 400, 800, 1600}); // ISO
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        background("stand-in camera accept", this::acceptLoop);
        if (canon) {
            ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 1900));
            background("stand-in camera SSDP", this::ssdpLoop);
        }
    }

    public static StandInCamera start(String manufacturer, File jpegOrNull) {
        try {
            return new StandInCamera(manufacturer, jpegOrNull);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in camera could not start: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "Nikon", args.length > 1 ? new File(args[1]) : null);
        System.out.println("stand-in camera listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignore) {
        }
        if (ssdp != null) {
            ssdp.close();
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public String manufacturer() {
        return manufacturer;
    }

    public synchronized List<Integer> objectHandles() {
        return new ArrayList<>(store.keySet());
    }

    public synchronized byte[] object(int handle) {
        return store.get(handle);
    }

    /** The operation codes received so far, in order. */
    public List<Integer> operations() {
        synchronized (operations) {
            return new ArrayList<>(operations);
        }
    }

    public synchronized boolean isLiveView() {
        return liveView;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    private static void background(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                sockets.add(s);
                background("stand-in camera connection", () -> serve(s));
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Answers an M-SEARCH the way an EOS camera announces itself on Wi-Fi.
    private void ssdpLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                if (!new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) {
                    continue;
                }
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:49152/upnp/CameraDevDesc.xml\r\nSERVER: Camera OS/1.0 UPnP/1.0\r\n"
                        + "ST: urn:schemas-canon-com:service:ICPO-SmartPhoneEOSSystemService:1\r\n"
                        + "USN: uuid:00000000-0000-0000-0001-000000000001::urn:schemas-canon-com:service:"
                        + "ICPO-SmartPhoneEOSSystemService:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                System.out.println("stand-in camera: SSDP reply to " + p.getSocketAddress());
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    // One TCP connection: a command connection (init command request) or an event connection (init event request).
    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            ByteBuffer p = readPacket(in);
            if (p == null) {
                return;
            }
            int type = p.getInt();
            if (type == 3) {
                // init event request: acknowledged; events are fetched with GetEvent on the command connection
                out.write(new Out().packet(4).toByteArray());
                while (readPacket(in) != null) {
                    // probe requests etc. need no answer here
                }
                return;
            }
            if (type != 1) {
                out.write(new Out().packet(5, new Out().u32(0x2FFF)).toByteArray()); // init fail
                return;
            }
            int conn;
            synchronized (this) {
                conn = nextConnection++;
            }
            Out ack = new Out().u32(conn);
            for (int i = 0; i < 16; i++) {
                ack.u8(0xC0 + i); // the camera's GUID
            }
            ack.utf16z(manufacturer + " stand-in").u32(0x00010000);
            out.write(new Out().packet(2, ack).toByteArray());
            System.out.println("stand-in camera: init command, connection " + conn);
            boolean[] session = {false};
            while ((p = readPacket(in)) != null) {
                type = p.getInt();
                if (type == 13) {
                    out.write(new Out().packet(14).toByteArray()); // probe response
                    continue;
                }
                if (type != 6) {
                    continue;
                }
                int dataPhase = p.getInt();
                int code = p.getShort() & 0xFFFF;
                int tid = p.getInt();
                List<Integer> params = new ArrayList<>();
                while (p.remaining() >= 4) {
                    params.add(p.getInt());
                }
                byte[] dataOut = dataPhase == 2 ? readData(in) : null;
                if (code == 0x9203 || code == 0x9153) {
                    LockSupport.parkNanos(33_000_000); // live view gives a new frame 30 times a second
                }
                operations.add(code);
                Object[] r = operate(code, params, dataOut, session);
                int resp = (Integer) r[0];
                byte[] data = (byte[]) r[1];
                Out all = new Out();
                if (data != null) {
                    all.packet(9, new Out().u32(tid).u64(data.length));
                    all.packet(12, new Out().u32(tid).bytes(data));
                }
                all.packet(7, new Out().u16(resp).u32(tid));
                // one write, so a reader that takes the whole answer in one read gets it all
                out.write(all.toByteArray());
                out.flush();
                System.out.println(String.format("stand-in camera: op 0x%04X %s%s -> 0x%04X%s", code,
                        NAMES.getOrDefault(code, "?"), hex(params), resp, data == null ? "" : " (" + data.length + " bytes)"));
            }
        } catch (IOException e) {
            if (running) {
                System.out.println("stand-in camera: connection ended: " + e);
            }
        }
    }

    private static String hex(List<Integer> params) {
        StringBuilder b = new StringBuilder();
        for (int p : params) {
            b.append(b.length() == 0 ? "(" : ", ").append(String.format("0x%X", p));
        }
        return b.length() == 0 ? "" : b.append(")").toString();
    }

    // The host's data phase: a start data packet, then data packets up to the end data packet.
    private static byte[] readData(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer p;
        while ((p = readPacket(in)) != null) {
            int type = p.getInt();
            if (type == 10 || type == 12) {
                p.getInt(); // transaction id
                data.write(p.array(), p.position(), p.remaining());
                if (type == 12) {
                    break;
                }
            }
        }
        return data.toByteArray();
    }

    private static ByteBuffer readPacket(InputStream in) throws IOException {
        byte[] head = in.readNBytes(4);
        if (head.length < 4) {
            return null;
        }
        int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (len < 8 || len > (64 << 20)) {
            throw new IOException("bad PTP/IP packet length " + len);
        }
        byte[] rest = in.readNBytes(len - 4);
        return rest.length < len - 4 ? null : ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN);
    }

    // Returns {response code, data or null}.
    private synchronized Object[] operate(int code, List<Integer> params, byte[] dataOut, boolean[] session) {
        int p1 = params.isEmpty() ? 0 : params.get(0);
        if (code == 0x1001) {
            return new Object[]{OK, deviceInfo()};
        }
        if (code == 0x1002) {
            if (session[0]) {
                return new Object[]{SESSION_ALREADY_OPEN, null};
            }
            session[0] = true;
            return new Object[]{OK, null};
        }
        if (!session[0]) {
            return new Object[]{SESSION_NOT_OPEN, null};
        }
        if (!ownOperation(code)) {
            return new Object[]{NOT_SUPPORTED, null};
        }
        switch (code) {
            case 0x1003:
                session[0] = false;
                return new Object[]{OK, null};
            case 0x1004:
                return new Object[]{OK, new Out().u32(1).u32(STORAGE_ID).toByteArray()};
            case 0x1008:
                return store.containsKey(p1) ? new Object[]{OK, objectInfo(p1)} : new Object[]{INVALID_HANDLE, null};
            case 0x1009:
                return store.containsKey(p1) ? new Object[]{OK, store.get(p1)} : new Object[]{INVALID_HANDLE, null};
            case 0x100B:
                return store.remove(p1) != null ? new Object[]{OK, null} : new Object[]{INVALID_HANDLE, null};
            case 0x100E:
            case 0x910F:
                capture();
                return new Object[]{OK, null};
            case 0x1014: {
                int[] d = props.get(p1);
                return d == null ? new Object[]{0x200A, null} : new Object[]{OK, propDesc(p1, d)};
            }
            case 0x9110: { // EOS SetDevicePropValueEx: data of u32 size, u32 property, u32 value
                ByteBuffer v = ByteBuffer.wrap(dataOut == null ? new byte[0] : dataOut).order(ByteOrder.LITTLE_ENDIAN);
                if (v.remaining() < 12) {
                    return new Object[]{0x2002, null};
                }
                v.getInt();
                int prop = v.getInt(), value = v.getInt();
                props.put(prop, new int[]{0x0006, value});
                if (prop == 0xD1B0) { // EVF output device: the view finder goes to the PC, or nowhere
                    liveView = value != 0;
                } else if (prop == 0xD1B8) { // EVF record status: 4 records a movie
                    recording = value == 4;
                }
                events.add(new int[]{0x4006, prop});
                return new Object[]{OK, null};
            }
            case 0x90C1: // AfDrive
            case 0x9204: // MfDrive
            case 0x9154: // DoAf
            case 0x9155: // DriveLens
            case 0x9160: // AfCancel
            case 0x9114: // SetRemoteMode
            case 0x9115: // SetEventMode
                return new Object[]{OK, null};
            case 0x90C7: { // Nikon GetEvent: u16 count, then u16 code + u32 parameter each
                Out o = new Out().u16(events.size());
                for (int[] e : events) {
                    o.u16(e[0]).u32(e[1]);
                }
                events.clear();
                return new Object[]{OK, o.toByteArray()};
            }
            case 0x9116: { // EOS GetEvent: records of u32 size, u32 type, payload; a size 8 type 0 record ends them
                Out o = new Out();
                for (int[] e : events) {
                    if (e[0] == 0x4002 && store.containsKey(e[1])) {
                        int h = e[1];
                        o.u32(8 + 28 + 13).u32(0xC181).u32(h).u32(STORAGE_ID).u16(0x3801).u16(0).u32(0)
                                .u32(store.get(h).length).u32(0).u32(0).bytes(fileName(h).getBytes(StandardCharsets.US_ASCII))
                                .u8(0);
                    } else if (e[0] == 0x4006) { // PropValueChanged
                        o.u32(16).u32(0xC189).u32(e[1]).u32(props.get(e[1])[1]);
                    }
                }
                events.clear();
                return new Object[]{OK, o.u32(8).u32(0).toByteArray()};
            }
            case 0x90C8: // DeviceReady: busy once while live view comes up
                if (liveViewStarting) {
                    liveViewStarting = false;
                    return new Object[]{DEVICE_BUSY, null};
                }
                return new Object[]{OK, null};
            case 0x9201:
            case 0x9151:
                liveViewStarting = !liveView && code == 0x9201;
                liveView = true;
                return new Object[]{OK, null};
            case 0x9202:
            case 0x9152:
                liveView = false;
                return new Object[]{OK, null};
            case 0x9203: { // Nikon live view: a header, then the JPEG
                if (!liveView) {
                    return new Object[]{NOT_LIVE_VIEW, null};
                }
                byte[] jpeg = jpeg(320, 240, "Live " + (++frames));
                Out o = new Out();
                o.u16(640).u16(480).u16(640).u16(480).u16(320).u16(240); // sizes: jpeg, whole, display
                o.bytes(new byte[NIKON_LV_HEADER - 12]);
                return new Object[]{OK, o.bytes(jpeg).toByteArray()};
            }
            case 0x9153: { // EOS view finder data: records of u32 size, u32 type; type 1 holds the JPEG
                if (!liveView) {
                    return new Object[]{0xA102, null}; // not ready
                }
                byte[] jpeg = jpeg(320, 240, "Live " + (++frames));
                return new Object[]{OK, new Out().u32(8 + jpeg.length).u32(1).bytes(jpeg).toByteArray()};
            }
            case 0x920A:
                recording = true;
                return new Object[]{OK, null};
            case 0x920B:
                recording = false;
                return new Object[]{OK, null};
            default:
                return new Object[]{NOT_SUPPORTED, null};
        }
    }

    // the standard operations, and the vendor's own: Canon's 0x91xx, Nikon's 0x90xx and 0x92xx
    private boolean ownOperation(int code) {
        return code < 0x9000 || canon == (code >= 0x9100 && code < 0x9200);
    }

    private void capture() {
        int h = nextHandle++;
        store.put(h, givenJpeg != null ? givenJpeg : jpeg(640, 480, "Photo " + h));
        events.add(new int[]{0x4002, h});
        events.add(new int[]{0x400D, 0});
    }

    private String fileName(int handle) {
        return String.format(canon ? "IMG_%04d.JPG" : "DSC_%04d.JPG", handle);
    }

    private byte[] deviceInfo() {
        Out o = new Out().u16(100).u32(canon ? 0x0B : 0x0A).u16(100).str(canon ? "Canon EOS" : "Nikon PTP Extensions")
                .u16(0);
        List<Integer> ops = new ArrayList<>();
        for (int op : NAMES.keySet()) {
            if (ownOperation(op)) {
                ops.add(op);
            }
        }
        Collections.sort(ops);
        o.array16(ops.stream().mapToInt(Integer::intValue).toArray());
        o.array16(0x4002, 0x4006, 0x400D);
        o.array16(props.keySet().stream().mapToInt(Integer::intValue).toArray());
        o.array16(0x3801);
        o.array16(0x3801, 0x3808);
        return o.str(manufacturer).str(canon ? "Canon EOS Stand-in" : "D7000 Stand-in").str("V1.00").str("0000001")
                .toByteArray();
    }

    private byte[] objectInfo(int h) {
        int[] size = {640, 480};
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(store.get(h)));
            size = new int[]{img.getWidth(), img.getHeight()};
        } catch (Exception ignore) {
        }
        return new Out().u32(STORAGE_ID).u16(0x3801).u16(0).u32(store.get(h).length).u16(0x3808).u32(0).u32(160)
                .u32(120).u32(size[0]).u32(size[1]).u32(24).u32(0).u16(0).u32(0).u32(h).str(fileName(h))
                .str("20240101T120000").str("20240101T120000").str("").toByteArray();
    }

    private static byte[] propDesc(int code, int[] d) {
        Out o = new Out().u16(code).u16(d[0]).u8(code == 0x5001 ? 0 : 1).value(d[0], d[1]).value(d[0], d[1]);
        if (d.length == 2) {
            return o.u8(1).value(d[0], 0).value(d[0], 100).value(d[0], 1).toByteArray(); // range
        }
        o.u8(2).u16(d.length - 2); // enumeration
        for (int i = 2; i < d.length; i++) {
            o.value(d[0], d[i]);
        }
        return o.toByteArray();
    }

    // A real JPEG: the given file, or a small coloured picture with a counter on it.
    private byte[] jpeg(int w, int h, String label) {
        if (givenJpeg != null) {
            return givenJpeg;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((label.hashCode() & 0xFF) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 6));
        g.drawString(label, w / 10, h / 2);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // Little-endian writer for packets and datasets.
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out u64(long v) {
            return u32((int) v).u32((int) (v >> 32));
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Out value(int dataType, int v) {
            return dataType <= 0x0002 ? u8(v) : dataType <= 0x0004 ? u16(v) : u32(v);
        }

        // a PTP string: u8 length in characters with the null, UTF-16LE characters, null
        Out str(String s) {
            return s.isEmpty() ? u8(0) : u8(s.length() + 1).utf16z(s);
        }

        Out utf16z(String s) {
            return bytes(s.getBytes(StandardCharsets.UTF_16LE)).u16(0);
        }

        Out array16(int... v) {
            u32(v.length);
            for (int x : v) {
                u16(x);
            }
            return this;
        }

        Out packet(int type, Out... body) {
            byte[] b = body.length == 0 ? new byte[0] : body[0].toByteArray();
            return u32(8 + b.length).u32(type).bytes(b);
        }
    }
}
