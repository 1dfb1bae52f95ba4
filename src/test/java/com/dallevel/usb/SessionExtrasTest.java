package com.dallevel.usb;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dallevel.template.TemplateManager;
import com.dallevel.usb.util.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import stubs.Host;
import stubs.StandInCamera;
import stubs.StandInTwitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionExtrasTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final List<String> paid = skus();
    private StandInCamera cam;
    private StandInTwitter twitter;
    private ActivityController<MainActivity> controller;

    private MainActivity start(boolean withCamera) throws Exception {
        if (withCamera) {
            cam = StandInCamera.start("Nikon", null);
        }
        Host.prepare();
        TemplateManager.clearCache();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        until(() -> main.findViewById(R.id.kioskButton) != null && (!withCamera || main.getCamera() != null));
        idle(1000);
        return main;
    }

    @After
    public void stop() {
        MainActivity.kioskEnabled = false;
        paid.clear();
        if (controller != null) {
            controller.get().exitApp();
        }
        if (cam != null) {
            cam.stop();
        }
        if (twitter != null) {
            twitter.stop();
        }
    }

    @Test
    public void kioskLockAsksForThePasscodeOnLeavingAndOnlyTheRightOneUnlocks() throws Exception {
        prefs.edit().putBoolean("kioskMode", true).putString("kioskPIN", "1234").putBoolean("kioskGallery", false).commit();
        MainActivity main = start(false);
        main.findViewById(R.id.kioskButton).performClick();
        idle(1000);
        assertTrue(MainActivity.kioskEnabled);
        assertEquals(R.drawable.padlock_closed, padlock(main));
        assertFalse(shown(main, R.id.settingsButton) || shown(main, R.id.actualReconnectButton) || shown(main, R.id.galleryButton));
        assertTrue(shown(main, R.id.reconnectButton) && shown(main, R.id.cameraButton));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = passcodePrompt(null);
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        prompt = passcodePrompt(prompt);
        controller.userLeaving();
        prompt = passcodePrompt(prompt);

        enter(prompt, "4321");
        prompt = passcodePrompt(prompt);
        assertTrue(MainActivity.kioskEnabled);
        enter(prompt, "1234");
        idle(1000);
        assertFalse(MainActivity.kioskEnabled);
        assertEquals(R.drawable.padlock_open, padlock(main));
        assertTrue(shown(main, R.id.settingsButton) && shown(main, R.id.galleryButton));
    }

    @Test
    public void kioskButtonRules() throws Exception {
        prefs.edit().putBoolean("kioskMode", true).commit();
        MainActivity main = start(false);
        main.kioskClick(null);
        assertFalse(MainActivity.kioskEnabled);
        assertEquals(main.getString(R.string.passcodeNotConfigured), ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("kioskPIN", "1").putBoolean("kioskTwitter", false).putBoolean("kioskTemplate", false).commit();
        main.kioskClick(null);
        idle(1000);
        assertFalse(shown(main, R.id.reconnectButton));
        main.showPhotoButtons();
        idle(100);
        assertTrue(shown(main, R.id.qrButton) && shown(main, R.id.emailButton));
        assertFalse(shown(main, R.id.twitterButton) || shown(main, R.id.printButton));

        prefs.edit().putBoolean("kioskMode", false).commit();
        main.showActionButtons();
        idle(1000);
        assertFalse(shown(main, R.id.kioskButton));
    }

    @Test
    public void kioskModeDefaultLocksOnStartAndTheLockSurvivesRecreation() throws Exception {
        prefs.edit().putBoolean("kioskMode", true).putBoolean("kioskModeDefault", true).putString("kioskPIN", "1").commit();
        Field once = MainActivity.class.getDeclaredField("initializationComplete");
        once.setAccessible(true);
        once.set(null, false);
        MainActivity main = start(false);
        assertTrue(MainActivity.kioskEnabled);
        assertFalse(shown(main, R.id.settingsButton));

        controller.recreate();
        idle(1500);
        main = controller.get();
        assertTrue(MainActivity.kioskEnabled);
        assertEquals(R.drawable.padlock_closed, padlock(main));
        assertFalse(shown(main, R.id.settingsButton));
    }

    @Test
    public void remoteKeyboardIsFoundOverUdpAndItsKeysDriveTheSession() throws Exception {
        prefs.edit().putString("prefTimerDelay", "1").putBoolean("autoApprove", false).commit();
        MainActivity main = start(true);
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(5000);
            byte[] ask = "DALLEVEL".getBytes(StandardCharsets.US_ASCII);
            udp.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), 1699));
            DatagramPacket answer = new DatagramPacket(new byte[100], 100);
            udp.receive(answer);
            assertTrue(new String(answer.getData(), 0, answer.getLength()).matches("\\d+\\.\\d+\\.\\d+\\.\\d+:1698"));
        }

        assertEquals("0", key(" "));
        until(() -> "1".equals(main.getState()));
        assertEquals("1", key("c"));
        until(() -> "0".equals(main.getState()));

        key("guest@example.com");
        until(() -> "2".equals(main.getState()));
        key("d");
        until(() -> "0".equals(main.getState()) && cam.operations().contains(0x100B));
        key(" ");
        until(() -> "2".equals(main.getState()));
        key("k");
        until(() -> "3".equals(main.getState()));
        File emails = new File(album(), "email.lst");
        until(emails::exists);
        assertTrue(new String(Files.readAllBytes(emails.toPath())).startsWith("guest@example.com,"));
    }

    @Test
    public void screensaverShowsTheAlbumAfterTheIdleDelayUntilTouched() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(album(), "a.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        prefs.edit().putBoolean("screenSaverEnabled", true).putString("screenSaverDelay", "1").commit();
        MainActivity main = start(false);
        for (Thread t : threads()) {
            if (t instanceof StartScreensaverThread && ((StartScreensaverThread) t).ctx == main && !((StartScreensaverThread) t).stopProcessing) {
                assertEquals(60000, ((StartScreensaverThread) t).delay);
                ((StartScreensaverThread) t).startTime -= 60000;
                t.interrupt();
            }
        }
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(ScreensaverActivity.class.getName()));

        ScreensaverActivity saver = Robolectric.buildActivity(ScreensaverActivity.class, next[0]).setup().get();
        ImageView slide = (ImageView) ((ViewGroup) saver.findViewById(android.R.id.content)).getChildAt(0);
        until(() -> slide.getDrawable() != null);
        saver.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(saver.isFinishing());
    }

    @Test
    public void liveViewKeepaliveFocusesEveryFiveMinutesWhileIdle() throws Exception {
        MainActivity main = start(true);
        assertFalse(cam.operations().contains(0x90C1));
        for (Thread t : threads()) {
            if (t instanceof LiveViewKeepalive && ((LiveViewKeepalive) t).ctx == main && !((LiveViewKeepalive) t).stopProcessing) {
                ((LiveViewKeepalive) t).startTime -= 300000;
                t.interrupt();
            }
        }
        until(() -> cam.operations().contains(0x90C1));
    }

    @Test
    public void animatedWebpOfTheSessionIsWrittenNextToTheComposite() throws Exception {
        ByteBuffer webp = ByteBuffer.wrap(animationOfASession("webp")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourCC(webp, 0));
        assertEquals(webp.capacity() - 8, webp.getInt(4));
        assertEquals("WEBP", fourCC(webp, 8));
        List<String> chunks = new ArrayList<>();
        for (int pos = 12; pos < webp.capacity(); pos += 8 + ((webp.getInt(pos + 4) + 1) & ~1)) {
            chunks.add(fourCC(webp, pos));
            if (fourCC(webp, pos).equals("ANMF")) {
                assertEquals(750, webp.getInt(pos + 8 + 12) & 0xFFFFFF);
                assertTrue(fourCC(webp, pos + 24).startsWith("VP8"));
            }
        }
        assertEquals(List.of("VP8X", "ANIM", "ANMF", "ANMF", "ANMF", "ANMF"), chunks);
        assertEquals(0x02, webp.get(20) & 0x02);
    }

    @Test
    public void animatedGifOfTheSessionHasOneFrameAPhoto() throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(animationOfASession("gif"))));
        assertEquals(4, reader.getNumImages(true));
    }

    @Test
    public void signInStoresTheTokenAndAFinishedSessionIsTweeted() throws Exception {
        twitter = StandInTwitter.start(StandInTwitter.PORT, Files.createTempDirectory("tweets").toFile());
        prefs.edit().putBoolean("twitterEnabled", true).putString("twitterHashtag", "#booth").putString("prefTimerDelay", "1").commit();
        MainActivity main = start(true);
        assertTrue(prefs.contains("twitter_token") && prefs.contains("twitter_token_secret"));
        main.capture(null);
        until(() -> twitter.tweets().size() == 1);
        StandInTwitter.Tweet tweet = twitter.tweets().get(0);
        assertEquals("#booth", tweet.text());
        assertEquals(prefs.getString("twitter_token", null), tweet.accessToken());
        assertArrayEquals(Files.readAllBytes(main.getFilesToShare().get(0).toPath()), tweet.media());
    }

    @Test
    public void ratingPromptComesAfterSevenDaysAndThreeLaunchesButNeverAfterACrash() throws Exception {
        SharedPreferences counts = RuntimeEnvironment.getApplication().getSharedPreferences("apprate_prefs", 0);
        for (int launch = 1; launch <= 3; launch++) {
            assertFalse(launchAsksForRating());
        }
        counts.edit().putLong("date_firstlaunch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)).commit();
        assertTrue(launchAsksForRating());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        assertFalse(launchAsksForRating());
    }

    @Test
    public void analyticsEventsOfASessionAndTheGalleryDoNotBreakARun() throws Exception {
        MainActivity main = start(true);
        main.capture(null);
        until(() -> "1".equals(main.getState()));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle(500);
        assertFalse(gallery.isFinishing());
    }

    private boolean launchAsksForRating() {
        Robolectric.buildActivity(MainActivity.class).create();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && RuntimeEnvironment.getApplication().getString(R.string.rate_title).equals(shadowOf(dialog).getTitle().toString());
    }

    /** Takes a four-photo session and returns its animation, once written next to the composite. */
    private byte[] animationOfASession(String format) throws Exception {
        paid.add("pro");
        prefs.edit().putString("photoLayoutIndex", "1").putString("prefTimerDelay", "1").putString("autoApproveDelay", "0")
                .putBoolean("createGifs", true).putString("gifFormat", format).commit();
        MainActivity main = start(true);
        main.capture(null);
        byte[][] animation = new byte[1][];
        until(() -> {
            File composite = main.getFilesToShare().isEmpty() ? null : main.getFilesToShare().get(0);
            File file = composite == null ? null : new File(composite.getPath().replace(".jpg", "." + format));
            try {
                animation[0] = file != null && file.exists() && composite.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            int n = animation[0].length;
            return n > 12 && (format.equals("gif") ? animation[0][n - 1] == 0x3B
                    : ByteBuffer.wrap(animation[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(4) == n - 8);
        });
        return animation[0];
    }

    private File album() {
        return MainActivity.getAlbumStorageDir("SLR Booth", prefs, RuntimeEnvironment.getApplication());
    }

    private static String key(String line) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 1698)) {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    private static AlertDialog passcodePrompt(AlertDialog previous) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (previous != null) {
            assertNotSame(previous, prompt);
            previous.dismiss();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.appIsLocked), shadowOf(prompt).getTitle().toString());
        return prompt;
    }

    private static void enter(AlertDialog prompt, String pin) {
        ((EditText) shadowOf(prompt).getView()).setText(pin);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain(100);
    }

    private static int padlock(MainActivity main) {
        return shadowOf(((ImageView) main.findViewById(R.id.kioskButton)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(MainActivity main, int id) {
        View view = main.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static String fourCC(ByteBuffer data, int offset) {
        return new String(data.array(), offset, 4, StandardCharsets.US_ASCII);
    }

    @SuppressWarnings("unchecked")
    private static List<String> skus() {
        try {
            Field f = BillingService.class.getDeclaredField("purchasedSkus");
            f.setAccessible(true);
            return (List<String>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<Thread> threads() {
        return new ArrayList<>(Thread.getAllStackTraces().keySet());
    }

    private static void idleMain(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            idleMain(10);
        }
    }

    private static void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.out.println("DUMP " + e.getKey() + " " + java.util.Arrays.toString(e.getValue()).replace(", ", "\n   "));
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }
}
