package com.dallevel.usb.ptp;

import android.graphics.Bitmap;

import com.dallevel.usb.ptp.model.LiveViewData;
import com.dallevel.usb.ptp.model.ObjectInfo;

/**
 * A connected camera. Requests are queued and answered through the CameraListener, on the main
 * thread.
 */
public interface Camera {

    interface CameraListener {
        void onCameraStarted(Camera camera);

        void onCameraStopped(Camera camera);

        void onNoCameraFound();

        void onError(String message);

        void onPropertyChanged(int property, int value);

        void onPropertyStateChanged(int property, boolean state);

        void onPropertyDescChanged(int property, int[] values);

        void onLiveViewStarted();

        void onLiveViewData(LiveViewData data);

        void onLiveViewStopped();

        /**
         * data is the picture's file as the camera stores it; orientation its EXIF orientation,
         * or -1 when unknown.
         */
        void onCapturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap bitmap, int orientation, byte[] data);

        void onBulbStarted();

        void onBulbExposureTime(int seconds);

        void onBulbStopped();

        void onFocusStarted();

        void onFocusEnded(boolean hasFocused);

        void onFocusPointsChanged();

        void onObjectAdded(int objectHandle, int format);
    }

    /**
     * Told when a camera's worker thread starts and when it ends.
     */
    interface WorkerListener {
        void onWorkerStarted(PtpCamera camera);

        void onWorkerEnded(PtpCamera camera);
    }

    interface RetrieveImageInfoListener {
        void onImageInfoRetrieved(int objectHandle, ObjectInfo objectInfo, Bitmap thumbnail);
    }

    boolean isSessionOpen();

    void setCapturedPictureSampleSize(int sampleSize);

    int getProperty(int property);

    int[] getPropertyDesc(int property);

    String propertyToString(int property, int value);

    Integer propertyToIcon(int property, int value);

    boolean isSettingPropertyPossible(int property);

    void setLiveView(boolean enabled);

    boolean isLiveViewOpen();

    boolean isLiveViewAfAreaSupported();

    /**
     * Asks for the next live view frame; reuse is an earlier frame that may be filled again.
     */
    void getLiveViewPicture(LiveViewData reuse);

    void capture();

    void focus();

    /**
     * direction 1 is near, 2 far; amount 1 to 3 is the step size.
     */
    void driveLens(int direction, int amount);

    void retrievePicture(int objectHandle);

    void deleteObject(int objectHandle);

    void startRecordingMovie();

    void stopRecordingMovie();
}
