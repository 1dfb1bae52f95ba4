// The start: Robolectric is the Android host here. Starts the launcher activity, waits its second,
// follows it on to MainActivity, lets the session screen settle and writes a screenshot of it. With
// -Dstart.camera=Nikon (or Canon) it first starts the stand-in camera in this process.
// Run it with the README's start command; it is not part of the test suite.
package stubs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import com.dallevel.usb.MainActivity;
import com.dallevel.usb.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        if (System.getProperty("start.camera") != null) {
            StandInCamera.start(System.getProperty("start.camera"), null);
        }
        Host.prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        long seconds = Long.getLong("start.seconds", 8);
        for (long i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The GL surface that shows live view is put on the screen by the device's GPU, under the window,
        // through the hole its view leaves there.
        GPUImageView gpu = main.findViewById(com.dallevel.usb.R.id.gpuImageView);
        ShapeDrawable hole = new ShapeDrawable();
        hole.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        gpu.setBackground(hole);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        Field current = GPUImage.class.getDeclaredField("currentBitmap");
        current.setAccessible(true);
        Bitmap frame = (Bitmap) current.get(gpu.getGPUImage());
        if (frame != null && gpu.getWidth() > 0) {
            int[] at = new int[2];
            gpu.getLocationInWindow(at);
            Paint under = new Paint();
            under.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawBitmap(frame, null, new Rect(at[0], at[1], at[0] + gpu.getWidth(), at[1] + gpu.getHeight()), under);
        }
        File file = new File(System.getProperty("start.screenshot", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the session screen: " + file);
    }
}
