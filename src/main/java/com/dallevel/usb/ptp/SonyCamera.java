/*
 * Adapts the generic PTP camera to Sony bodies by putting Sony SDIO commands on the shared command
 * queue: a connection handshake right after the session opens, a full device-property fetch for
 * every event check, and a capture action for each shot. Live view only fires the started and
 * stopped callbacks. Object-added events reach the listener on a separate thread.
 */
package com.dallevel.usb.ptp;

import com.dallevel.usb.ptp.commands.GetStorageIdsCommand;
import com.dallevel.usb.ptp.commands.sony.SonyCaptureImageAction;
import com.dallevel.usb.ptp.commands.sony.SonySDIOConnect;
import com.dallevel.usb.ptp.commands.sony.SonySDIOGetAllDevicePropData;
import com.dallevel.usb.ptp.commands.sony.SonySDIOGetExtDeviceInfo;
import com.dallevel.usb.ptp.model.LiveViewData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SonyCamera extends PtpCamera
{
    public SonyCamera(PtpConnection ptpcon, Camera.CameraListener listener, Camera.WorkerListener wlistener)
    {
        super(ptpcon, listener, wlistener);
        histogramSupported = true;
    }

    @Override
    public void onSessionOpened()
    {
        super.onSessionOpened();
        // Queued after the base class's own session work, so the handshake phases run in this
        // order before the storage IDs are requested.
        queue.add(new SonySDIOConnect(SonyCamera.this, 1));
        queue.add(new SonySDIOConnect(SonyCamera.this, 1));
        queue.add(new SonySDIOConnect(SonyCamera.this, 2));
        queue.add(new SonySDIOGetExtDeviceInfo(SonyCamera.this));
        queue.add(new SonySDIOConnect(SonyCamera.this, 3));
        queue.add(new GetStorageIdsCommand(SonyCamera.this));
    }

    @Override
    protected void onOperationCodesReceived(Set<Integer> operationCodes)
    {
        for (Integer i : operationCodes)
        {
            // Supported codes are only printed; nothing is stored.
            System.out.println("Camera supports " + i);
        }
    }

    public void onEventDirItemCreated(int handle, int param1, int param2, String param3)
    {
        // param2 is passed on as the object type; param1 and param3 are not used.
        onEventObjectAdded(handle, param2);
    }


    @Override
    public void queueEventCheck()
    {
        // Events are obtained by polling every device property in one command rather than by a
        // separate event query.
        queue.add(new SonySDIOGetAllDevicePropData(SonyCamera.this));
    }

    @Override
    protected boolean isBulbCurrentShutterSpeed()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLiveView(boolean liveview)
    {
        // No command is sent to the camera; only the live view state callbacks fire.
        if (liveview)
        {
            onLiveViewStarted();
        }
        else
        {
            onLiveViewStopped();
        }
    }

    @Override
    public void setLiveViewAfArea(float x, float y)
    {

    }

    @Override
    public List<FocusPoint> getFocusPoints()
    {
        return new ArrayList<>();
    }

    @Override
    public void capture()
    {
        queue.add(new SonyCaptureImageAction(this));
    }

    @Override
    public void focus()
    {

    }

    @Override
    public void onEventObjectAdded(final int id, final int type)
    {
        // A new thread for each event keeps the listener off the caller's thread; listener is read
        // only when the thread runs, so a listener that is null by then drops the event.
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    listener.onObjectAdded(id, type);
                }
            }
        };
        t.start();
    }

    @Override
    public boolean isSettingPropertyPossible(int property)
    {
        // Every property is reported as settable.
        return true;
    }

    /**
     * should retrieve a live view image.
     *
     * @param data to fill in
     */
    @Override
    public void getLiveViewPicture(LiveViewData data)
    {

    }

    @Override
    public void driveLens(int direction, int amount)
    {

    }
}
