package com.dallevel.usb;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.StandInCamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSessionTest {
    StandInCamera cam;
    MainActivity main;

    MainActivity start(String maker, String... prefs) {
        cam = StandInCamera.start(maker, null);
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        e.putString("prefTimerDelay", "1");
        for (int i = 0; i < prefs.length; i += 2) {
            e.putString(prefs[i], prefs[i + 1]);
        }
        e.commit();
        Host.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    void until(BooleanSupplier done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                com.dallevel.usb.view.CountdownImageView lv = (com.dallevel.usb.view.CountdownImageView) main.findViewById(R.id.liveView);
                System.out.println("STATE " + main.getState() + " files " + lv.getFilenames() + " num " + lv.getNumImages());
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            long t0 = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() - t0 > 50) System.out.println("SLOW IDLE " + (System.currentTimeMillis() - t0));
        }
    }

    @After
    public void stop() {
        if (main != null) {
            main.exitApp();
        }
        if (cam != null) {
            cam.stop();
        }
    }

    @Test
    public void connectsAndShowsLiveView() throws Exception {
        start("Nikon");
        until(() -> main.getCamera() != null, 20);
        until(() -> cam.operations().contains(0x9203), 10);
        View gpu = main.findViewById(R.id.gpuImageView);
        until(() -> gpu.getLayoutParams().width > 0, 10);
        System.out.println("OPS " + cam.operations());
        main.capture(null);
        until(() -> cam.objectHandles().size() == 1, 10);
        File photo = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "slr booth"), "dsc_0001.jpg");
        until(() -> "3".equals(main.getState()), 20);
        assertTrue(photo.exists());
        System.out.println("EXIF " + new android.media.ExifInterface(photo.getAbsolutePath()).getAttribute("Orientation"));
        System.out.println("OPS " + cam.operations());
        assertEquals(View.VISIBLE, main.findViewById(R.id.qrButton).getVisibility());
    }
}
