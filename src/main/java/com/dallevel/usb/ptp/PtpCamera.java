/*
 * Drives a camera over a PTP connection through a single worker thread. Callers on any thread add
 * PtpAction items to the shared queue, and the worker runs them one at a time through io, which
 * encodes each command, sends it with a 5000 ms timeout and reads the response. While a session is
 * open, the worker asks the subclass to queue an event check about every 700 ms. Event handlers
 * queue further reads, keep property values and descriptions in concurrent maps, and post each
 * result to the listener on the main thread. An error, the shutdown action or an interruption ends
 * the loop, after which the connection is closed and both listeners are told.
 */
package com.dallevel.usb.ptp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dallevel.usb.ptp.commands.Command;
import com.dallevel.usb.ptp.commands.SimpleCommand;
import com.dallevel.usb.ptp.model.DeviceInfo;
import com.dallevel.usb.ptp.model.LiveViewData;
import com.dallevel.usb.ptp.model.ObjectInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The part every camera shares. A worker thread runs the queued actions one at a time over the
 * connection: it first reads the DeviceInfo and opens the session, then polls for events while
 * the session is open. The listener is called on the main thread.
 */
public abstract class PtpCamera implements Camera {

    /**
     * Actions receive this in exec and use it on the worker thread, where it talks to the
     * connection without any locking.
     */
    public interface IO {
        void handleCommand(Command command);
    }

    /**
     * An action with nothing to reset.
     */
    protected abstract static class Action implements PtpAction {
        public void reset() {
        }
    }

    /**
     * Reads the volatile listener when it runs on the main thread, so a listener swapped through
     * setListener after posting gets the call, and a null listener skips it.
     */
    private abstract class Notification implements Runnable {
        public void run() {
            Camera.CameraListener l = listener;
            if (l != null) {
                call(l);
            }
        }

        abstract void call(Camera.CameraListener l);
    }

    /**
     * A check is queued on the first loop pass after more than this many milliseconds, so a
     * long-running action delays it.
     */
    private static final int EVENT_CHECK_INTERVAL = 700;

    /**
     * Unbounded and thread-safe: any thread may add to it, and only the worker takes from it.
     */
    protected final LinkedBlockingQueue<PtpAction> queue = new LinkedBlockingQueue<PtpAction>();
    protected final PtpConnection connection;
    protected volatile Camera.CameraListener listener;
    protected boolean histogramSupported;
    protected DeviceInfo deviceInfo;
    protected volatile boolean liveViewOpen;
    // The live view frame request queued or running: a second one is not queued while it is set,
    // as the frame of the first asks for the next.
    protected volatile PtpAction liveViewRequest;

    private final Camera.WorkerListener workerListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by property code; the worker fills these from property descriptions, and any thread
     * reads them.
     */
    private final Map<Integer, Integer> properties = new ConcurrentHashMap<Integer, Integer>();
    private final Map<Integer, int[]> propertyDescs = new ConcurrentHashMap<Integer, int[]>();
    private final Map<Integer, Boolean> propertyWritable = new ConcurrentHashMap<Integer, Boolean>();
    private volatile boolean sessionOpen;
    /**
     * Cleared by errors, by shutdown and on worker exit; once it is false, io sends nothing more
     * and the loop ends.
     */
    private volatile boolean running = true;
    /**
     * Starts at -1 so the first nextTransactionId returns 0.
     */
    private int transactionId = -1;
    /**
     * inSampleSize for decoding retrieved pictures: 1 decodes at full size, 2 at half the width
     * and height.
     */
    private int capturedPictureSampleSize = 1;

    public PtpCamera(PtpConnection connection, Camera.CameraListener listener, Camera.WorkerListener workerListener) {
        this.connection = connection;
        this.listener = listener;
        this.workerListener = workerListener;
        // The session opening is queued before the worker starts, so it runs ahead of anything a
        // caller queues afterwards.
        queue.add(new Action() {
            public void exec(IO io) {
                openSession(io);
            }
        });
        // Called on the constructing thread before the worker exists, so onWorkerStarted comes
        // before onWorkerEnded.
        if (workerListener != null) {
            workerListener.onWorkerStarted(this);
        }
        new Thread(worker, "PTP camera worker").start();
    }

    private final Runnable worker = new Runnable() {
        public void run() {
            long lastEventCheck = 0;
            try {
                while (running) {
                    // With lastEventCheck at 0, the first pass after the session opens queues a
                    // check at once.
                    if (sessionOpen && System.currentTimeMillis() - lastEventCheck > EVENT_CHECK_INTERVAL) {
                        lastEventCheck = System.currentTimeMillis();
                        queueEventCheck();
                    }
                    // The 100 ms timeout lets the loop recheck running and the event timer even
                    // when nothing is queued.
                    PtpAction action = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (action != null) {
                        try {
                            action.exec(io);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            onPtpError(e.toString());
                        }
                        // Clears the pending marker after the request has run, so a later
                        // getLiveViewPicture can queue another.
                        if (action == liveViewRequest) {
                            liveViewRequest = null;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // ends the worker
            } finally {
                // Runs however the loop ended: these flags are reset, and the worker closes the
                // connection itself after its last command.
                running = false;
                sessionOpen = false;
                liveViewOpen = false;
                connection.close();
                // Posted, so listeners hear onCameraStopped on the main thread after the
                // notifications posted before it.
                handler.post(new Notification() {
                    void call(Camera.CameraListener l) {
                        l.onCameraStopped(PtpCamera.this);
                    }
                });
                // Called directly on the worker thread, not posted.
                if (workerListener != null) {
                    workerListener.onWorkerEnded(PtpCamera.this);
                }
            }
        }
    };

    /**
     * Sends a command (and its data), then reads what the camera answers up to the response. A
     * failing connection ends the worker.
     */
    private final IO io = new IO() {
        public void handleCommand(Command command) {
            // After an error or shutdown, every further command is skipped without being sent.
            if (!running) {
                return;
            }
            // Command blocks are encoded into 64 bytes and data into 1024. Encoding more overflows
            // the buffer with a runtime exception, which the worker reports as an error.
            ByteBuffer out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
            command.encodeCommand(out);
            byte[] data = null;
            int dataLength = 0;
            if (command.hasDataToSend()) {
                ByteBuffer dataOut = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
                command.encodeData(dataOut);
                data = dataOut.array();
                // Only the first position bytes of the array were written, and dataLength carries
                // that count to the transfer.
                dataLength = dataOut.position();
            }
            try {
                // A return below the command length counts as a failed send.
                if (connection.bulkTransferOut(out.array(), out.position(), data, dataLength, 5000) < out.position()) {
                    throw new IOException("Couldn't send " + command.getClass().getSimpleName() + " to the camera");
                }
                connection.readResponse(command);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure here, including a short send, goes to onPtpError and so stops the
                // worker.
                onPtpError(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    };

    private void openSession(IO io) {
        // Device info is read before the session opens, so subclasses learn the supported
        // operations through onOperationCodesReceived first.
        SimpleCommand getDeviceInfo = new SimpleCommand(this, 0x1001);
        io.handleCommand(getDeviceInfo);
        ByteBuffer info = getDeviceInfo.getDataBuffer();
        // Without device info data, the session is still attempted and deviceInfo stays null.
        if (info != null) {
            deviceInfo = new DeviceInfo(info, info.limit());
            onOperationCodesReceived(deviceInfo.operationsSupported);
        }
        SimpleCommand openSession = new SimpleCommand(this, 0x1002, 1);
        io.handleCommand(openSession);
        // 0x201E: a session is open already
        if (openSession.getResponseCode() == PtpConstants.ResponseOk || openSession.getResponseCode() == 0x201E) {
            onSessionOpened();
        } else if (running) {
            onPtpError("Couldn't open a session with the camera: 0x" + Integer.toHexString(openSession.getResponseCode()));
        }
    }

    /**
     * EosCamera queues its setup commands and then calls this; sessionOpen turns on event polling
     * from the next loop pass.
     */
    public void onSessionOpened() {
        sessionOpen = true;
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                l.onCameraStarted(PtpCamera.this);
            }
        });
    }

    protected void onOperationCodesReceived(Set<Integer> operationCodes) {
    }

    /**
     * Queues the vendor's way of asking the camera for new events.
     */
    public abstract void queueEventCheck();

    protected boolean isBulbCurrentShutterSpeed() {
        return false;
    }

    /**
     * Clears running before posting, so the rest of the current action's commands are skipped and
     * the loop exits after it.
     */
    private void onPtpError(final String message) {
        running = false;
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                l.onError(message);
            }
        });
    }

    /**
     * Closes the session and ends the worker after the actions queued so far.
     */
    public void shutdown() {
        // sessionOpen is cleared at once so no further event checks are queued. wasOpen decides
        // whether 0x1003 is sent, which happens on the worker after the actions already queued.
        final boolean wasOpen = sessionOpen;
        sessionOpen = false;
        queue.add(new Action() {
            public void exec(IO io) {
                if (wasOpen) {
                    io.handleCommand(new SimpleCommand(PtpCamera.this, 0x1003));
                }
                running = false;
            }
        });
    }

    /**
     * The field is volatile, so notifications already posted also go to the new listener.
     */
    public void setListener(Camera.CameraListener listener) {
        this.listener = listener;
    }

    /**
     * Pre-increment: the first call gives 0, then 1, 2 and so on; currentTransactionId gives the
     * last one handed out, or -1 before any.
     */
    public int nextTransactionId() {
        return ++transactionId;
    }

    public int currentTransactionId() {
        return transactionId;
    }

    /**
     * Runs the action again after a short pause when requeue is set.
     */
    public void onDeviceBusy(PtpAction action, boolean requeue) {
        // Runs on the worker while the busy action is executing, so the 100 ms sleep holds up the
        // whole queue. The action is reset and added at the end, behind anything queued meanwhile;
        // without requeue it is dropped.
        if (requeue) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // retried at once
            }
            action.reset();
            queue.add(action);
        }
    }

    /**
     * An ObjectAdded event without the format: the format is read from the ObjectInfo.
     */
    public void onEventObjectAdded(final int objectHandle) {
        // Queued as its own action, so the object info is read after the actions already ahead of
        // it.
        queue.add(new Action() {
            public void exec(IO io) {
                SimpleCommand getInfo = new SimpleCommand(PtpCamera.this, 0x1008, objectHandle);
                io.handleCommand(getInfo);
                ByteBuffer info = getInfo.getDataBuffer();
                // Without info data no notification is sent for this object.
                if (info != null) {
                    onEventObjectAdded(objectHandle, new ObjectInfo(info).objectFormat);
                }
            }
        });
    }

    public void onEventObjectAdded(final int objectHandle, final int format) {
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                l.onObjectAdded(objectHandle, format);
            }
        });
    }

    public void onEventCaptureComplete() {
        // the picture itself is announced by its ObjectAdded event
    }

    /**
     * Reads the property's description (GetDevicePropDesc) for its new value and choices.
     */
    public void onEventDevicePropChanged(final int property) {
        // Queued as its own action; the new value and choices reach listeners through
        // onPropertyDescReceived.
        queue.add(new Action() {
            public void exec(IO io) {
                SimpleCommand getDesc = new SimpleCommand(PtpCamera.this, 0x1014, property);
                io.handleCommand(getDesc);
                ByteBuffer desc = getDesc.getDataBuffer();
                if (desc != null) {
                    onPropertyDescReceived(desc);
                }
            }
        });
    }

    /**
     * A DevicePropDesc dataset: code, data type, get/set, factory default, current value, form
     * flag and form. Only integer types of up to 32 bits are read; a range form gives no list.
     */
    private void onPropertyDescReceived(ByteBuffer in) {
        // The code is read as unsigned 16 bits; the data type code then selects a reader in
        // readValue: 1 and 2 are 8-bit, 3 and 4 16-bit, 5 and 6 32-bit.
        final int property = in.getShort() & 0xFFFF;
        int type = in.getShort();
        boolean writable = in.get() == 1;
        // Any other type leaves the stored state unchanged and sends no notification.
        if (type < 1 || type > 6) {
            return;
        }
        // The first value is the factory default, read only to step past it.
        readValue(in, type);
        int value = readValue(in, type);
        // A form flag of 2 is followed by a 16-bit count and that many values; for example, flag 2
        // and count 3 reads three values. Any other flag gives an empty list.
        final int[] values = new int[in.get() == 2 ? in.getShort() & 0xFFFF : 0];
        for (int i = 0; i < values.length; i++) {
            values[i] = readValue(in, type);
        }
        // Stored before the notifications, so listeners calling getPropertyDesc or
        // isSettingPropertyPossible see the new data.
        propertyWritable.put(property, writable);
        propertyDescs.put(property, values);
        onPropertyChanged(property, value);
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                l.onPropertyDescChanged(property, values);
            }
        });
    }

    /**
     * Odd types sign-extend, so a byte 0xFF gives -1 for type 1 but 255 for type 2. Types 5 and 6
     * both use getInt, so an unsigned value above Integer.MAX_VALUE comes back negative.
     */
    private static int readValue(ByteBuffer in, int type) {
        switch (type) {
            case 1:
                return in.get();
            case 2:
                return in.get() & 0xFF;
            case 3:
                return in.getShort();
            case 4:
                return in.getShort() & 0xFFFF;
            default:
                return in.getInt();
        }
    }

    public void onPropertyChanged(final int property, final int value) {
        // Stored on the calling thread before the post, so getProperty already returns it when the
        // listener runs.
        properties.put(property, value);
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                l.onPropertyChanged(property, value);
            }
        });
    }

    public void onLiveViewStarted() {
        liveViewOpen = true;
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                l.onLiveViewStarted();
            }
        });
    }

    public void onLiveViewStopped() {
        liveViewOpen = false;
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                l.onLiveViewStopped();
            }
        });
    }

    /**
     * A live view frame, or null when the camera had none ready and the next should be asked for.
     */
    public void onLiveViewReceived(final LiveViewData data) {
        // Clears the pending request here too, so the listener handling this frame can ask for the
        // next one at once.
        liveViewRequest = null;
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                l.onLiveViewData(data);
            }
        });
    }

    protected void onFocusStarted() {
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                l.onFocusStarted();
            }
        });
    }

    protected void onFocusEnded(final boolean hasFocused) {
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                l.onFocusEnded(hasFocused);
            }
        });
    }

    @Override
    public boolean isSessionOpen() {
        return sessionOpen;
    }

    @Override
    public void setCapturedPictureSampleSize(int sampleSize) {
        capturedPictureSampleSize = sampleSize;
    }

    @Override
    public int getProperty(int property) {
        Integer value = properties.get(property);
        // Gives 0 for a property never reported, which cannot be told apart from a real 0.
        return value == null ? 0 : value;
    }

    @Override
    public int[] getPropertyDesc(int property) {
        int[] values = propertyDescs.get(property);
        // Never null: unknown properties give an empty array. A known one gives the stored array
        // itself, so changing it changes the stored list.
        return values == null ? new int[0] : values;
    }

    @Override
    public String propertyToString(int property, int value) {
        return String.valueOf(value);
    }

    @Override
    public Integer propertyToIcon(int property, int value) {
        return null;
    }

    @Override
    public boolean isSettingPropertyPossible(int property) {
        // False for unknown properties as well as for read-only ones.
        return Boolean.TRUE.equals(propertyWritable.get(property));
    }

    @Override
    public boolean isLiveViewOpen() {
        return liveViewOpen;
    }

    @Override
    public boolean isLiveViewAfAreaSupported() {
        return false;
    }

    public void setLiveViewAfArea(float x, float y) {
    }

    public List<FocusPoint> getFocusPoints() {
        // A new empty list on each call.
        return new ArrayList<FocusPoint>();
    }

    /**
     * Standard PTP has no movie operation; the vendor cameras override these.
     */
    @Override
    public void startRecordingMovie() {
    }

    @Override
    public void stopRecordingMovie() {
    }

    /**
     * Reads the object's info and file (GetObjectInfo, GetObject) and hands the file on with its
     * name, a bitmap decoded at the captured-picture sample size and its EXIF orientation.
     */
    @Override
    public void retrievePicture(final int objectHandle) {
        queue.add(new Action() {
            public void exec(IO io) {
                SimpleCommand getInfo = new SimpleCommand(PtpCamera.this, 0x1008, objectHandle);
                io.handleCommand(getInfo);
                ByteBuffer info = getInfo.getDataBuffer();
                // Without object info, the file is not fetched at all.
                if (info == null) {
                    return;
                }
                SimpleCommand getObject = new SimpleCommand(PtpCamera.this, 0x1009, objectHandle);
                io.handleCommand(getObject);
                // The picture is delivered only on an OK response with data; any other outcome
                // drops it without a notification.
                if (getObject.getResponseCode() == PtpConstants.ResponseOk && getObject.getData() != null) {
                    onPictureReceived(objectHandle, new ObjectInfo(info).filename, getObject.getData());
                }
            }
        });
    }

    private void onPictureReceived(final int objectHandle, final String filename, final byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = capturedPictureSampleSize;
        // Decoded on the worker, so a large picture holds up the queue. decodeByteArray gives null
        // when the data cannot be decoded, and the raw data is passed on regardless.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int exifOrientation = -1;
        // Reading EXIF from a stream needs API level N; on older devices, or when reading fails,
        // the orientation stays -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                exifOrientation = new ExifInterface(new ByteArrayInputStream(data))
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final int orientation = exifOrientation;
        handler.post(new Notification() {
            void call(Camera.CameraListener l) {
                // No thumbnail is made on this path, so it is always null.
                l.onCapturedPictureReceived(objectHandle, filename, null, bitmap, orientation, data);
            }
        });
    }

    @Override
    public void deleteObject(int objectHandle) {
        queue.add(new SimpleCommand(this, 0x100B, objectHandle, 0));
    }
}
