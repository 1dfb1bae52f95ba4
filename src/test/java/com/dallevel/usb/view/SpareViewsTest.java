/*
 * Robolectric tests that draw the app's custom views into bitmaps and check pixels, measured
 * sizes, alpha and the live view's downscaling. sized() gives a view an exact size and lays it
 * out, filled() makes a solid 60 by 60 bitmap, and draw() renders a view into a bitmap of its
 * size. frames() moves the main looper on in 16 ms steps, so the countdown animation can be
 * stepped while the Choreographer is paused.
 */
package com.dallevel.usb.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import stubs.Host;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpareViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void countDownViewShowsPhotosInAGridWithThePreviewInTheNextSlotUnderTheCountdown() {
        // Four images in 200 by 100 give a 2 by 2 grid of 100 by 50 cells, probed at their
        // centres. The two photos fill cells one and two, the preview takes cell three and cell
        // four stays empty.
        CountDownView view = sized(new CountDownView(activity), 200, 100);
        view.setNumImages(4);
        view.addImage(filled(Color.RED));
        view.addImage(filled(Color.BLUE));
        view.setPreviewImage(filled(Color.GREEN));
        Bitmap shown = draw(view);
        assertEquals(Color.RED, shown.getPixel(50, 25));
        assertEquals(Color.BLUE, shown.getPixel(150, 25));
        assertEquals(Color.GREEN, shown.getPixel(50, 75));
        assertEquals(Color.TRANSPARENT, shown.getPixel(150, 75));

        boolean[] ended = new boolean[1];
        view.setCountdownTime(3);
        view.setCenterX(100);
        view.setCenterY(50);
        view.setRadius(40);
        view.setAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0] = true;
            }
        });
        // While paused, animation frames run only as frames() advances the looper clock.
        ShadowChoreographer.setPaused(true);
        view.showCountDown();
        assertEquals(3, view.getCount());
        // (60,50) lies 40 pixels left of the centre (100,50), on the radius-40 circle. OR-ing in
        // full alpha lets a translucent white pass.
        assertEquals(Color.WHITE, draw(view).getPixel(60, 50) | 0xFF000000);
        frames(1500);
        assertEquals(2, view.getCount());
        // 1500 ms rounds up to 1504 ms of frames, and these 2000 ms more end the three-second
        // countdown, resetting the arc rotation.
        frames(2000);
        assertTrue(ended[0]);
        assertEquals(0f, view.getArcRotation(), 0);
        assertEquals(Color.TRANSPARENT, draw(view).getPixel(150, 75));
    }

    @Test
    public void countDownViewShowsOnePhotoFullSizeAndFramesThePreviewWhenIdle() {
        CountDownView view = sized(new CountDownView(activity), 400, 300);
        view.setNumImages(1);
        view.setPreviewImage(filled(Color.GREEN));
        // Idle with one slot, the preview is framed: corner (5,5) stays transparent, (50,50) is
        // the white frame and the centre is green.
        Bitmap framed = draw(view);
        assertEquals(Color.TRANSPARENT, framed.getPixel(5, 5));
        assertEquals(Color.WHITE, framed.getPixel(50, 50));
        assertEquals(Color.GREEN, framed.getPixel(200, 150));

        view.addImage(filled(Color.RED));
        Bitmap full = draw(view);
        assertEquals(Color.RED, full.getPixel(1, 1));
        // Once a photo is added it covers the whole 400 by 300 view, corner to corner.
        assertEquals(Color.RED, full.getPixel(398, 298));
    }

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheDrawableOrTheExpectedSize() {
        AspectRatioImageView view = new AspectRatioImageView(activity);
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(width, height);
        // With no drawable and no expected size the view is square: 300 wide, 300 high.
        assertEquals(300, view.getMeasuredHeight());
        view.setExpectedDimensions(4, 3);
        // measure() with unchanged specs reuses the cached result unless a layout was requested.
        view.requestLayout();
        view.measure(width, height);
        // Expected 4:3 gives 300 * 3 / 4 = 225.
        assertEquals(225, view.getMeasuredHeight());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        view.measure(width, height);
        assertEquals(300, view.getMeasuredWidth());
        // The 400 by 200 drawable overrides the expected size: 300 * 200 / 400 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void floatingButtonWithoutAnIconIsStillColoured() {
        assertEquals(0.85f, new CustomizableFloatingActionButton(activity).getAlpha(), 0);
    }

    @Test
    public void liveViewShrinksATallPictureUntilItsLongerSideFitsTheTextureLimit() {
        Host.prepare();
        CountdownImageView live = new CountdownImageView(activity);
        GPUImageView gpu = new GPUImageView(activity);
        live.setGpuImageView(gpu);
        live.setPrefs(PreferenceManager.getDefaultSharedPreferences(activity));
        live.setImageBitmap(Bitmap.createBitmap(1000, 3000, Bitmap.Config.RGB_565));
        Bitmap shown = ReflectionHelpers.getField(gpu.getGPUImage(), "currentBitmap");
        // The 3000 high side is scaled to 2048, and the width 1000 * 2048 / 3000 = 682.67 is
        // truncated to 682.
        assertEquals(2048, shown.getHeight());
        assertEquals(682, shown.getWidth());
    }

    private static void frames(int ms) {
        // Steps round up to whole 16 ms frames: 1500 gives 94 steps (1504 ms) and 2000 gives 125.
        for (int t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    private static <V extends View> V sized(V view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Without layout getWidth and getHeight stay 0, and draw() could not create its bitmap.
        view.layout(0, 0, width, height);
        return view;
    }

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static Bitmap draw(View view) {
        // A new ARGB_8888 bitmap starts transparent, so any pixel the view leaves undrawn reads as
        // Color.TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
