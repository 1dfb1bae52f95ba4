package com.dallevel.usb;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.Host;
import stubs.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class ExtrasProbeTest {
    @Test
    public void probe() throws Exception {
        Host.prepare();
        StandInCamera cam = StandInCamera.start("Nikon", null);
        try {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = c.get();
            for (int i = 0; i < 100 && main.getCamera() == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            System.out.println("PROBE camera " + main.getCamera() + " state " + main.getState());
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            System.out.println("PROBE settings vis " + main.findViewById(R.id.settingsButton).getVisibility());
            System.out.println("PROBE ops " + cam.operations());
        } finally {
            cam.stop();
        }
    }
}
