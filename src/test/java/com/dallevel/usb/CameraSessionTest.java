/*
 * Drives whole booth sessions through MainActivity against a StandInCamera on the loopback
 * address, checking both the screen state and the operation codes the camera logged. Each test
 * calls start, which stores settings, starts the camera and the activity, and waits for live view.
 * After each test, stop tears both down and empties the purchase list that paid fills. The camera
 * answers on its own threads in real time, so every wait goes through until, which moves the
 * Robolectric main looper on by the wall-clock time that really passed. count turns the camera's
 * operation log into the numbers the assertions compare.
 */
package com.dallevel.usb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.dallevel.template.TemplateManager;
import com.dallevel.usb.ptp.Camera;
import com.dallevel.usb.ptp.EosCamera;
import com.dallevel.usb.ptp.NikonCamera;
import com.dallevel.usb.ptp.PtpIpService;
import com.dallevel.usb.util.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.StandInCamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera jobs through MainActivity and the real ptp classes, against the stand-in camera on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSessionTest {
    /**
     * Set by start and read by stop; they stay null when start never ran, and stop checks for that
     * before tearing down.
     */
    StandInCamera cam;
    ActivityController<MainActivity> controller;
    MainActivity main;

    /**
     * Starts the stand-in camera (with the given JPEG, or its own) and the session screen, with
     * a countdown of one second and the given settings, and waits for live view.
     */
    void start(String maker, File jpeg, String... settings) throws Exception {
        cam = StandInCamera.start(maker, jpeg);
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        e.putString("prefTimerDelay", "1").putString("autoApproveDelay", "1");
        for (int i = 0; i < settings.length; i += 2) {
            e.putString(settings[i], settings[i + 1]);
        }
        // Committed before the activity is built, so the values are stored before MainActivity is
        // created.
        e.commit();
        Host.prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The wait needs both a connected Camera object and a camera that reports live view, and
        // allows up to 20 seconds.
        until(() -> main.getCamera() != null && cam.isLiveView(), 20);
    }

    /**
     * Lets the main thread run, as a device's would, with its clock keeping time, until done.
     */
    void until(BooleanSupplier done, int seconds) throws Exception {
        // Each round moves the looper on by the real time since the last round: a 10 ms sleep that
        // took 13 ms advances it 13 ms. Delayed main-thread work such as the countdown then fires
        // about when it would on a device, while the camera threads run in real time. Running past
        // the deadline fails the test with "timed out".
        long clock = System.currentTimeMillis();
        long end = clock + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(now - clock, TimeUnit.MILLISECONDS);
            clock = now;
        }
    }

    /**
     * False for a missing view as well as for INVISIBLE or GONE.
     */
    boolean visible(int id) {
        View v = main.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /**
     * Public Pictures directory plus the "slr booth" folder, where the tests expect saved photos
     * and composites.
     */
    static File album(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "slr booth"), name);
    }

    /**
     * How many times the camera logged the given operation code since it started.
     */
    int count(int operation) {
        int n = 0;
        for (int op : cam.operations()) {
            n += op == operation ? 1 : 0;
        }
        return n;
    }

    /**
     * The full version, as only a test may have it: the billing stand-in reports a purchase.
     */
    @SuppressWarnings("unchecked")
    static void paid(boolean paid) throws Exception {
        Field skus = BillingService.class.getDeclaredField("purchasedSkus");
        skus.setAccessible(true);
        ((List<String>) skus.get(null)).clear();
        if (paid) {
            ((List<String>) skus.get(null)).add("pro");
        }
        TemplateManager.clearCache();
    }

    /**
     * Runs after every test, including a failed one; paid(false) leaves the static purchase list
     * empty for the next test.
     */
    @After
    public void stop() throws Exception {
        if (main != null) {
            main.finish();
            controller.pause().stop().destroy();
        }
        if (cam != null) {
            cam.stop();
        }
        paid(false);
    }

    @Test
    public void nikonFoundByItsProbeShowsLiveView() throws Exception {
        start("Nikon", null);
        assertTrue(main.getCamera() instanceof NikonCamera);
        // The baseline makes the wait need three new live-view requests (0x9203), not ones sent
        // during start. A layout width above zero shows that the live view was sized to a frame.
        int frames = count(0x9203);
        View gpu = main.findViewById(R.id.gpuImageView);
        until(() -> count(0x9203) > frames + 2 && gpu.getLayoutParams().width > 0, 10);
        // Keeps the last ProgressDialog among the dialogs shown. If none was shown, connecting
        // stays null and the assertion throws.
        ProgressDialog connecting = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            connecting = d instanceof ProgressDialog ? (ProgressDialog) d : connecting;
        }
        assertFalse(connecting.isShowing());
    }

    @Test
    public void liveViewAsksForOneFrameAtATimeAfterTheScreenStopsAndStartsAgain() throws Exception {
        start("Nikon", null);
        // The screen is stopped for 300 ms of real time while the camera threads keep running,
        // then brought back.
        controller.pause().stop();
        Thread.sleep(300);
        controller.restart().start().resume();
        int frames = count(0x9203);
        until(() -> {
            int waiting = 0;
            // Reads the camera's private "queue" by reflection and counts the queued actions whose
            // class name contains GetLiveView. Every poll asserts that at most one is waiting,
            // across 30 more frames.
            for (Object action : (Iterable<?>) ReflectionHelpers.getField(main.getCamera(), "queue")) {
                waiting += action.getClass().getSimpleName().contains("GetLiveView") ? 1 : 0;
            }
            assertTrue(waiting <= 1);
            return count(0x9203) > frames + 30;
        }, 10);
    }

    @Test
    public void canonFoundBySsdpShowsLiveView() throws Exception {
        // earlier searches of this sandbox end, and only this session's SSDP search may find the camera
        PtpIpService.stop();
        // Robolectric loads classes per sandbox, so only PTP/IP threads from this sandbox's class
        // loader are joined, each for up to 15 seconds.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("PTP/IP") && t.getClass().getClassLoader() == PtpIpService.class.getClassLoader()) {
                t.join(15000);
            }
        }
        // The static nikonStopped flag is set back to false before the session starts.
        Field nikonStopped = PtpIpService.class.getDeclaredField("nikonStopped");
        nikonStopped.setAccessible(true);
        nikonStopped.set(null, false);
        start("Canon", null);
        assertTrue(main.getCamera() instanceof EosCamera);
        View gpu = main.findViewById(R.id.gpuImageView);
        // Here the test counts operation 0x9153, as the other maker's tests count 0x9203.
        until(() -> count(0x9153) > 2 && gpu.getLayoutParams().width > 0, 10);
    }

    @Test
    public void volumeKeyTakesSavesAndShowsAPhoto() throws Exception {
        // A 64×48 JPEG with EXIF orientation "6", which the camera serves, so the saved copy's tag
        // can be compared with it.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        start("Nikon", jpeg);
        main.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // The state is "1" straight after the key, before any picture arrives; the test then waits
        // for "3" and the saved file.
        assertEquals("1", main.getState());
        File photo = album("dsc_0001.jpg");
        until(() -> "3".equals(main.getState()) && photo.exists(), 20);
        // The key must lead to exactly one 0x100E on the camera.
        assertEquals(1, count(0x100E));
        assertEquals("6", new ExifInterface(photo.getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
        // the review: OK and the share buttons instead of the camera button
        until(() -> visible(R.id.okButton) && visible(R.id.qrButton) && visible(R.id.emailButton) && !visible(R.id.cameraButton), 5);
    }

    @Test
    public void rejectedPhotoIsDeletedOnCameraAndInAlbumThenApprovedOneIsKept() throws Exception {
        start("Nikon", null);
        // Written after start, so it applies to this session's later captures; the photo then
        // waits in state "2" for a decision.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("autoApprove", false).commit();
        main.capture(null);
        until(() -> "2".equals(main.getState()) && visible(R.id.noButton), 20);
        File first = album("dsc_0001.jpg");
        assertTrue(first.exists());
        // One object handle on the camera before the rejection, none after it.
        assertEquals(1, cam.objectHandles().size());
        main.noClick(null);
        until(() -> cam.objectHandles().isEmpty(), 5);
        assertFalse(first.exists());
        assertEquals("0", main.getState());

        main.capture(null);
        until(() -> "2".equals(main.getState()), 20);
        main.okClick(null);
        until(() -> "3".equals(main.getState()), 10);
        // The second photo is named dsc_0002.jpg, even though dsc_0001.jpg was deleted.
        assertTrue(album("dsc_0002.jpg").exists());
        assertEquals(1, cam.objectHandles().size());
    }

    @Test
    public void cancelDuringCountdownDropsThePictureThatStillArrives() throws Exception {
        // the shutter fires a second before the countdown ends
        start("Nikon", null, "prefTimerDelay", "2", "prefShutterDelay", "1000");
        main.capture(null);
        // The cancel comes only after the camera has seen one 0x100E. The test then waits for one
        // 0x1009, for live view to resume, and checks that nothing reached the album.
        until(() -> count(0x100E) == 1, 5);
        main.cancelClick(null);
        until(() -> count(0x1009) == 1, 10);
        until(() -> count(0x9203) > 2, 10);
        assertEquals("0", main.getState());
        assertFalse(album("dsc_0001.jpg").exists());
        assertTrue(visible(R.id.cameraButton));
    }

    @Test
    public void quadTemplateTakesFourPhotosAndSavesTheComposite() throws Exception {
        paid(true);
        start("Nikon", null, "photoLayoutIndex", "1");
        main.capture(null);
        // The composite's name joins the four photo names with underscores, newest first.
        File composite = album("dsc_0004_dsc_0003_dsc_0002_dsc_0001.jpg");
        until(() -> ShadowMediaScannerConnection.getSavedPaths().contains(composite.getAbsolutePath()), 60);
        assertEquals("3", main.getState());
        // One 0x100E for each of the four photos.
        assertEquals(4, count(0x100E));
        assertTrue(album("dsc_0004.jpg").exists());
        // the first photo fills the top left quarter
        Bitmap c = BitmapFactory.decodeFile(composite.getAbsolutePath());
        // Samples the centre of the top-left quarter; a white pixel there would mean the first
        // photo was not drawn.
        assertNotEquals(Color.WHITE, c.getPixel(c.getWidth() / 4, c.getHeight() / 4));
    }

    @Test
    public void videoTemplateRecordsForTheVideoDuration() throws Exception {
        paid(true);
        // Layout index "3" with a duration of "2" shows the movie button; the assertion below
        // reads the duration as at least 2000 ms.
        start("Nikon", null, "photoLayoutIndex", "3", "videoDuration", "2");
        until(() -> visible(R.id.movieButton), 5);
        main.captureVideo(null);
        until(() -> cam.isRecording(), 5);
        // Timed from when recording is first seen, so the measured span can only fall short of the
        // real one.
        long started = System.currentTimeMillis();
        until(() -> !cam.isRecording(), 15);
        assertTrue(System.currentTimeMillis() - started >= 2000);
        assertEquals(1, count(0x920B));
    }

    @Test
    public void reconnectClosesTheSessionAndFindsTheCameraAgain() throws Exception {
        start("Nikon", null);
        Camera first = main.getCamera();
        main.reconnect(null);
        // one CloseSession as each connection reads the DeviceInfo, one as the old camera shuts down
        until(() -> count(0x1003) >= 3 && main.getCamera() != null && main.getCamera() != first, 20);
        // A new baseline, so the last wait needs three frames from the new connection.
        int frames = count(0x9203);
        until(() -> count(0x9203) > frames + 2, 10);
    }
}
