/*
 * Checks the launch path under Robolectric. After the main looper runs a little over a second, the
 * splash screen has started MainActivity. MainActivity, built from that same intent, shows its
 * session frame with the camera button, the start text and the left side panel visible.
 */
package com.dallevel.usb;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashLeadsToSessionScreenWithItsButtons() {
        Host.prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs main-looper work queued up to 1100 ms ahead, and only then reads which activity was
        // started.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Building MainActivity from the recorded intent hands it whatever extras the splash put
        // there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View session = main.findViewById(R.id.mainFrameLayout);
        assertNotNull(session);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cameraButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.start_text).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.leftSideLayout).getVisibility());
    }
}
