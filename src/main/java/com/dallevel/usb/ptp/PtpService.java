/*
 * Picks a USB camera and, when the app lacks permission, waits for the answer through a one-shot
 * broadcast. It then claims a bulk interface and builds the camera class for the vendor; PTP/IP
 * cameras start through connect instead. Cameras report back through onWorkerStarted and
 * onWorkerEnded, which set and clear the camera field that initialize, setCameraListener and
 * shutdown read. The listener is kept on its own so that onNoCameraFound can reach it while no
 * camera exists.
 */
package com.dallevel.usb.ptp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * Finds and starts the camera: a USB camera chosen by its vendor, or a PTP/IP camera at an
 * address. Keeps the running camera so that its listener can be changed and it can be shut down.
 */
public class PtpService implements Camera.WorkerListener {

    /**
     * Lazily creates one shared service; the context argument is not used, and synchronization
     * keeps two callers from each creating one.
     */
    public static class Singleton {
        private static PtpService instance;

        public static synchronized PtpService getInstance(Context context) {
            if (instance == null) {
                instance = new PtpService();
            }
            return instance;
        }
    }

    private static final String ACTION_USB_PERMISSION = "com.dallevel.usb.USB_PERMISSION";

    /**
     * Both fields are volatile because they are written from the permission receiver and from
     * camera callbacks while other threads read them; each method copies the field to a local
     * first so a concurrent clear cannot null it between the check and the call.
     */
    private volatile Camera.CameraListener listener;
    private volatile PtpCamera camera;

    /**
     * The listener is stored even when no camera is running, so a camera built later in connectUsb
     * is handed the latest one.
     */
    public void setCameraListener(Camera.CameraListener listener) {
        this.listener = listener;
        PtpCamera c = camera;
        if (c != null) {
            c.setListener(listener);
        }
    }

    /**
     * Opens the USB camera of the attach intent, or else the first attached camera of a known
     * vendor, asking for permission first where needed. Nothing is done while a camera is open.
     */
    public void initialize(Context context, Intent intent) {
        PtpCamera c = camera;
        if (c != null && c.isSessionOpen()) {
            return;
        }
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The attach intent's device is used only if its vendor is one of the three known;
        // otherwise the first known-vendor device in the manager's list is taken, for example when
        // initialize is called with a null intent.
        UsbDevice device = intent != null ? (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) : null;
        if (device == null || !PtpConstants.isCompatibleVendor(device.getVendorId())) {
            device = null;
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (PtpConstants.isCompatibleVendor(d.getVendorId())) {
                    device = d;
                    break;
                }
            }
        }
        if (device == null) {
            notifyNoCamera();
            return;
        }
        if (usbManager.hasPermission(device)) {
            connectUsb(context, usbManager, device);
            return;
        }
        // The application context is used so that the receiver is not tied to the calling
        // component's lifetime while permission is pending.
        final Context app = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Unregistering first makes the receiver handle a single answer, so repeated calls
                // to initialize do not stack receivers.
                app.unregisterReceiver(this);
                UsbDevice granted = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (granted != null && i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connectUsb(app, usbManager, granted);
                } else {
                    notifyNoCamera();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From API 33 a runtime receiver can be registered as not exported, which keeps other apps
        // from sending this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
        // The package makes the broadcast intent explicit, and FLAG_MUTABLE on API 31 and later
        // lets the system add the device and the granted flag that onReceive reads.
        Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(app.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(app, 0, permission,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /**
     * Claims the first interface with a bulk IN and a bulk OUT endpoint. Canon gets an
     * EosCamera, Nikon a NikonCamera, Sony a SonyCamera.
     */
    private void connectUsb(Context context, UsbManager usbManager, UsbDevice device) {
        // If an interface has several bulk endpoints in one direction, the last of them is kept.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = iface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in == null || out == null) {
                continue;
            }
            // When the device cannot be opened the loop stops, and the code after it reports that
            // no camera was found.
            UsbDeviceConnection con = usbManager.openDevice(device);
            if (con == null) {
                break;
            }
            PtpUsbConnection connection = new PtpUsbConnection(con, in, out, device.getVendorId(),
                    device.getProductId(), iface, device, context);
            // The camera is not stored here; the camera field is set only when onWorkerStarted is
            // later called with it. Only known vendors reach this point, so the default case
            // covers Sony.
            switch (device.getVendorId()) {
                case PtpConstants.CanonVendorId:
                    new EosCamera(connection, listener, this);
                    break;
                case PtpConstants.NikonVendorId:
                    new NikonCamera(connection, listener, this, null);
                    break;
                default:
                    new SonyCamera(connection, listener, this);
                    break;
            }
            return;
        }
        notifyNoCamera();
    }

    private void notifyNoCamera() {
        Camera.CameraListener l = listener;
        if (l != null) {
            l.onNoCameraFound();
        }
    }

    /**
     * Connects to the PTP/IP camera at ip; the camera reports itself to listener once its
     * session is open.
     */
    public void connect(String ip, Camera.CameraListener listener) {
        // The listener is stored before connecting so that onNoCameraFound and later cameras use
        // it.
        this.listener = listener;
        new PtpIpConnection(ip, listener, this);
    }

    public void shutdown() {
        PtpCamera c = camera;
        if (c != null) {
            c.shutdown();
        }
    }

    @Override
    public void onWorkerStarted(PtpCamera camera) {
        this.camera = camera;
    }

    @Override
    public void onWorkerEnded(PtpCamera camera) {
        // The camera is compared by identity, so an end reported by an older camera does not clear
        // a newer one that has already started.
        if (this.camera == camera) {
            this.camera = null;
        }
    }
}
