/*
 * Covers the session features beyond plain capture: the kiosk lock and its passcode, the remote
 * keyboard on TCP port 1698 with discovery on UDP 1699, the screensaver, the live-view keepalive,
 * session animations, chroma key and live-view filters, tweeting, and the rating prompt. start
 * stores typed settings, optionally starts a StandInCamera, builds MainActivity and lets its
 * startup work run. Background threads run in real time, so idle sleeps 10 ms for each 10 ms it
 * moves the main looper on, and until polls with it for up to 30 seconds. Helpers use
 * ReflectionHelpers to shift waiting threads' clocks and reach static services; stop resets the
 * static kiosk flag and purchases and closes the servers.
 */
package com.dallevel.usb;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dallevel.template.PhotoTemplate;
import com.dallevel.template.TemplateManager;
import com.dallevel.usb.util.BillingService;
import com.dallevel.usb.util.RemoteKeyboardService;
import com.thoughtworks.xstream.XStream;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import stubs.Host;
import stubs.StandInCamera;
import stubs.StandInTwitter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionExtrasTest {
    /**
     * The application's default preferences, which start writes before each activity is built and
     * tests change mid-session.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * The static purchasedSkus list itself, not a copy, so adding "pro" marks the full version as
     * bought for the activity too; stop empties it.
     */
    private final List<String> paid = ReflectionHelpers.getStaticField(BillingService.class, "purchasedSkus");
    private StandInCamera cam;
    private StandInTwitter twitter;
    private ActivityController<MainActivity> controller;

    /**
     * settings are name/value pairs whose values must be Boolean or String; any other type throws
     * ClassCastException. TemplateManager's cache is cleared after the settings and purchases are
     * in place. The wait needs the kiosk button inflated and, when a camera was asked for, a
     * connected Camera; a further second of idling then lets posted startup work run.
     */
    private MainActivity start(boolean withCamera, File cameraJpeg, Object... settings) throws Exception {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        editor.commit();
        cam = withCamera ? StandInCamera.start("Nikon", cameraJpeg) : null;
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
        // kioskEnabled is static and survives the activity, so a lock left on would carry into the
        // next test.
        MainActivity.kioskEnabled = false;
        paid.clear();
        if (controller != null) {
            // controller.get() is the current instance, which after recreate() is the new one.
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
        // PIN "1234", and kioskGallery false keeps the gallery button hidden while locked.
        MainActivity main = start(false, null, "kioskMode", true, "kioskPIN", "1234", "kioskGallery", false);
        main.findViewById(R.id.kioskButton).performClick();
        idle(1000);
        assertTrue(MainActivity.kioskEnabled);
        assertEquals(R.drawable.padlock_closed, padlock(main));
        assertFalse(shown(main, R.id.settingsButton) || shown(main, R.id.actualReconnectButton) || shown(main, R.id.galleryButton));
        assertTrue(shown(main, R.id.reconnectButton) && shown(main, R.id.cameraButton));

        // The back key raises the passcode prompt instead of finishing the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = passcodePrompt(null);
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        // HOME, leaving the app and a wrong PIN each raise a fresh prompt; passcodePrompt asserts
        // that each one is a new dialog and dismisses the one before.
        prompt = passcodePrompt(prompt);
        controller.userLeaving();
        prompt = passcodePrompt(prompt);
        prompt = passcodePrompt(enter(prompt, "4321"));
        assertTrue(MainActivity.kioskEnabled);
        enter(prompt, "1234");
        idle(1000);
        assertFalse(MainActivity.kioskEnabled);
        assertEquals(R.drawable.padlock_open, padlock(main));
        assertTrue(shown(main, R.id.settingsButton) && shown(main, R.id.galleryButton));
    }

    @Test
    public void kioskButtonRules() throws Exception {
        MainActivity main = start(false, null, "kioskMode", true);
        // With no PIN stored, the lock is refused and a toast says why.
        main.kioskClick(null);
        assertFalse(MainActivity.kioskEnabled);
        assertEquals(main.getString(R.string.passcodeNotConfigured), ShadowToast.getTextOfLatestToast());

        // PIN "1" and the two kiosk flags are set false; under those settings the assertions below
        // expect the Twitter and print buttons to be hidden.
        prefs.edit().putString("kioskPIN", "1").putBoolean("kioskTwitter", false).putBoolean("kioskTemplate", false).commit();
        main.kioskClick(null);
        idle(1000);
        assertFalse(shown(main, R.id.reconnectButton));
        main.showPhotoButtons();
        idle(100);
        assertTrue(shown(main, R.id.qrButton) && shown(main, R.id.emailButton));
        assertFalse(shown(main, R.id.twitterButton) || shown(main, R.id.printButton));

        // With kioskMode off, redrawing the action buttons leaves out the kiosk button.
        prefs.edit().putBoolean("kioskMode", false).commit();
        main.showActionButtons();
        idle(1000);
        assertFalse(shown(main, R.id.kioskButton));
    }

    @Test
    public void kioskModeDefaultLocksOnStartAndTheLockSurvivesRecreation() throws Exception {
        // The static initializationComplete flag is reset, so this activity goes through
        // initialization again as it would on a fresh start.
        ReflectionHelpers.setStaticField(MainActivity.class, "initializationComplete", false);
        MainActivity main = start(false, null, "kioskMode", true, "kioskModeDefault", true, "kioskPIN", "1");
        assertTrue(MainActivity.kioskEnabled);
        assertFalse(shown(main, R.id.settingsButton));

        // recreate() builds a new instance; the lock and the closed padlock carry over to it.
        controller.recreate();
        idle(1500);
        assertTrue(MainActivity.kioskEnabled);
        assertEquals(R.drawable.padlock_closed, padlock(controller.get()));
        assertFalse(shown(controller.get(), R.id.settingsButton));
    }

    @Test
    public void remoteKeyboardIsFoundOverUdpAndItsKeysDriveTheSession() throws Exception {
        // autoApprove false keeps each photo in state "2" until a key decides.
        MainActivity main = start(true, null, "prefTimerDelay", "1", "autoApprove", false);
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(5000);
            // An eight-byte "DALLEVEL" probe to UDP port 1699 must be answered with a dotted
            // address and ":1698", the port key() connects to.
            udp.send(new DatagramPacket("DALLEVEL".getBytes(), 8, InetAddress.getLoopbackAddress(), 1699));
            DatagramPacket answer = new DatagramPacket(new byte[100], 100);
            udp.receive(answer);
            assertTrue(new String(answer.getData(), 0, answer.getLength()).matches("\\d+\\.\\d+\\.\\d+\\.\\d+:1698"));
        }

        // Each reply is checked against the state the session was in when the key was sent: " "
        // starts a countdown (state "1"), "c" cancels it ("0"), the e-mail line leads to a photo
        // in state "2", "d" discards it (the camera logs 0x100B), and " " then "k" keep the next
        // one ("3").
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
        // The address goes to email.lst in the album, as the start of a line followed by a comma.
        File emails = new File(album(), "email.lst");
        until(() -> "3".equals(main.getState()) && emails.exists());
        assertTrue(new String(Files.readAllBytes(emails.toPath())).startsWith("guest@example.com,"));
    }

    @Test
    public void remoteKeyboardServesOnAfterAClientThatSentNothingAndItsShutdownFreesThePorts() throws Exception {
        start(false, null);
        // A client that connects and closes without sending must not stop the service; the next
        // key still gets "0".
        new Socket(InetAddress.getLoopbackAddress(), 1698).close();
        assertEquals("0", key(""));
        RemoteKeyboardService keyboard = ReflectionHelpers.getStaticField(MainActivity.class, "remoteKeyboard");
        // The static field is cleared and the service is shut down directly by the test.
        ReflectionHelpers.setStaticField(MainActivity.class, "remoteKeyboard", null);
        keyboard.shutdown();
        until(() -> {
            // Both ports are free once binding them succeeds; try-with-resources closes the
            // sockets again straight away.
            try (ServerSocket tcp = new ServerSocket(1698); DatagramSocket udp = new DatagramSocket(1699)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void screensaverShowsTheAlbumAfterTheIdleDelayUntilTouched() throws Exception {
        // A red image in the album gives the screensaver a slide to show.
        image(new File(album(), "a.jpg"), Color.RED, Color.RED);
        MainActivity main = start(false, null, "screenSaverEnabled", true, "screenSaverDelay", "1");
        // The screensaver thread's clock is moved back a minute and woken; with a delay setting of
        // "1", its delay must be 60000 ms.
        assertEquals(60000L, wake(main, StartScreensaverThread.class, 60000));
        Intent[] next = new Intent[1];
        // Each started intent replaces the last in next[0], and polling stops at the first one
        // that names ScreensaverActivity.
        until(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(ScreensaverActivity.class.getName()));
        ScreensaverActivity saver = Robolectric.buildActivity(ScreensaverActivity.class, next[0]).setup().get();
        // The slide is the first child of the screensaver's content view.
        ImageView slide = (ImageView) ((ViewGroup) saver.findViewById(android.R.id.content)).getChildAt(0);
        until(() -> slide.getDrawable() != null);
        saver.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(saver.isFinishing());
    }

    @Test
    public void liveViewKeepaliveFocusesEveryFiveMinutesWhileIdle() throws Exception {
        MainActivity main = start(true, null);
        assertFalse(cam.operations().contains(0x90C1));
        // 300000 ms is five minutes of idling, after which the camera must log 0x90C1.
        wake(main, LiveViewKeepalive.class, 300000);
        until(() -> cam.operations().contains(0x90C1));
    }

    @Test
    public void animatedWebpOfTheSessionIsWrittenNextToTheComposite() throws Exception {
        ByteBuffer webp = ByteBuffer.wrap(animationOfAFourPhotoSession("webp")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourCC(webp, 0));
        assertEquals("WEBP", fourCC(webp, 8));
        List<String> chunks = new ArrayList<>();
        // RIFF chunks have a four-byte FourCC, a four-byte little-endian size and a payload padded
        // to even length; (size + 1) & ~1 rounds up, so a 13-byte payload takes 14 and the next
        // chunk is 22 bytes further on.
        for (int pos = 12; pos < webp.capacity(); pos += 8 + ((webp.getInt(pos + 4) + 1) & ~1)) {
            chunks.add(fourCC(webp, pos));
            if (fourCC(webp, pos).equals("ANMF")) {
                // In an ANMF payload, X, Y, width and height take 3 bytes each, so the 24-bit
                // duration is at pos + 20 and the frame's own chunk starts at pos + 24; each frame
                // must last 750 ms.
                assertEquals(750, webp.getInt(pos + 20) & 0xFFFFFF);
                assertTrue(fourCC(webp, pos + 24).startsWith("VP8"));
            }
        }
        assertEquals(List.of("VP8X", "ANIM", "ANMF", "ANMF", "ANMF", "ANMF"), chunks);
        // Offset 20 is the first payload byte of VP8X, the flags, whose 0x02 bit marks an
        // animation.
        assertEquals(0x02, webp.get(20) & 0x02);
    }

    @Test
    public void animatedGifOfTheSessionHasOneFrameAPhoto() throws Exception {
        // getNumImages(true) makes the GIF reader scan the whole file to count frames.
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(animationOfAFourPhotoSession("gif"))));
        assertEquals(4, gif.getNumImages(true));
    }

    @Test
    public void chromaKeyPutsTheBackgroundBehindTheGreenAndTheChosenFilterReachesTheLiveView() throws Exception {
        PhotoTemplate background = new PhotoTemplate();
        // A plain-blue PNG and the XStream XML of a PhotoTemplate pointing at it, both in the
        // files directory, so background index "0" can refer to it.
        background.setTemplateFileLocation(image(new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.png"), Color.BLUE, Color.BLUE));
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.xml").toPath(), new XStream().toXML(background));
        paid.add("pro");
        // The camera's photo is green on the left half and red on the right.
        File greenLeft = new File(image(File.createTempFile("green", ".jpg"), Color.GREEN, Color.RED));
        MainActivity main = start(true, greenLeft, "photoBackgroundIndex", "0", "prefTimerDelay", "1");
        GPUImageView liveView = main.findViewById(R.id.gpuImageView);
        assertTrue(liveView.getFilter() instanceof GPUImageChromaKeyBlendFilter);

        main.capture(null);
        Bitmap[] saved = new Bitmap[1];
        until(() -> "3".equals(main.getState()) && (saved[0] = BitmapFactory.decodeFile(main.getFilesToShare().get(0).getPath())) != null);
        // Samples the centres of the left and right quarters: the green side must have turned
        // blue, and the red side must have stayed red.
        int keyed = saved[0].getPixel(saved[0].getWidth() / 4, saved[0].getHeight() / 2);
        int kept = saved[0].getPixel(saved[0].getWidth() * 3 / 4, saved[0].getHeight() / 2);
        assertTrue(Color.blue(keyed) > 200 && Color.green(keyed) < 60 && Color.red(kept) > 200 && Color.green(kept) < 60);

        // Removing the background and naming the sepia filter by class takes effect after a pause
        // and resume, on the same live view.
        prefs.edit().remove("photoBackgroundIndex").putString("imageFilter", GPUImageSepiaToneFilter.class.getName()).commit();
        controller.pause().resume();
        assertTrue(liveView.getFilter() instanceof GPUImageSepiaToneFilter);
    }

    @Test
    public void signInStoresTheTokenAndAFinishedSessionIsTweeted() throws Exception {
        // StandInTwitter listens on its PORT and keeps its files in a fresh temporary directory.
        twitter = StandInTwitter.start(StandInTwitter.PORT, Files.createTempDirectory("tweets").toFile());
        MainActivity main = start(true, null, "twitterEnabled", true, "twitterHashtag", "#booth", "prefTimerDelay", "1");
        // Sign-in happens during start, leaving the token and the secret in the preferences.
        assertTrue(prefs.contains("twitter_token") && prefs.contains("twitter_token_secret"));
        main.capture(null);
        until(() -> twitter.tweets().size() == 1);
        StandInTwitter.Tweet tweet = twitter.tweets().get(0);
        assertEquals("#booth", tweet.text());
        assertEquals(prefs.getString("twitter_token", null), tweet.accessToken());
        // The tweet's media must match the saved photo byte for byte.
        assertArrayEquals(Files.readAllBytes(main.getFilesToShare().get(0).toPath()), tweet.media());
    }

    @Test
    public void ratingPromptComesAfterSevenDaysAndThreeLaunchesButNeverAfterACrash() throws Exception {
        // The first three launches must not ask, while the first-launch date is still recent.
        for (int launch = 1; launch <= 3; launch++) {
            assertFalse(launchAsksForRating());
        }
        // Moves the stored first-launch time back seven days, so the fourth launch asks.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprate_prefs", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)).commit();
        assertTrue(launchAsksForRating());
        // Dismissed so that this dialog, still the latest one, no longer counts as showing at the
        // next launch.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Calls the default uncaught-exception handler directly, as a crash on this thread would;
        // afterwards no launch asks.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        assertFalse(launchAsksForRating());
    }

    private boolean launchAsksForRating() {
        // Only onCreate runs; the check reads the latest AlertDialog and compares its title with
        // rate_title.
        Robolectric.buildActivity(MainActivity.class).create();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && RuntimeEnvironment.getApplication().getString(R.string.rate_title).equals(shadowOf(dialog).getTitle().toString());
    }

    /** Takes a four-photo session and returns its animation once it is written next to the composite. */
    private byte[] animationOfAFourPhotoSession(String format) throws Exception {
        // Layout index "1" takes four photos; autoApproveDelay "0" keeps each one without a pause.
        paid.add("pro");
        MainActivity main = start(true, null, "photoLayoutIndex", "1", "prefTimerDelay", "1", "autoApproveDelay", "0",
                "createGifs", true, "gifFormat", format);
        main.capture(null);
        byte[][] animation = {new byte[0]};
        until(() -> {
            // The composite is the first file to share; the animation has the same path with
            // ".jpg" replaced by the format.
            File composite = main.getFilesToShare().isEmpty() ? null : main.getFilesToShare().get(0);
            File file = composite == null ? null : new File(composite.getPath().replace(".jpg", "." + format));
            try {
                animation[0] = file != null && file.exists() && composite.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // n > 12 makes sure the header is there. A GIF is complete when its last byte is the
            // 0x3B trailer; a WebP when its RIFF size equals the length minus 8, e.g. 992 for a
            // 1000-byte file.
            int n = animation[0].length;
            return n > 12 && (format.equals("gif") ? animation[0][n - 1] == 0x3B
                    : ByteBuffer.wrap(animation[0]).order(ByteOrder.LITTLE_ENDIAN).getInt(4) == n - 8);
        });
        return animation[0];
    }

    /** Winds the idle clock of the activity's waiting thread on, wakes the thread and returns its delay. */
    private static long wake(MainActivity main, Class<?> type, long idle) {
        // Matches only running threads of the given class whose ctx is this activity. Moving
        // startTime back by idle makes the thread see that much idle time once interrupt() wakes
        // it. Returns the last match's delay, or 0 when none matched.
        long delay = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(t) && ReflectionHelpers.getField(t, "ctx") == main && !(Boolean) ReflectionHelpers.getField(t, "stopProcessing")) {
                ReflectionHelpers.setField(t, "startTime", (Long) ReflectionHelpers.getField(t, "startTime") - idle);
                delay = ReflectionHelpers.getField(t, "delay");
                t.interrupt();
            }
        }
        return delay;
    }

    private File album() {
        return MainActivity.getAlbumStorageDir("SLR Booth", prefs, RuntimeEnvironment.getApplication());
    }

    /** Writes an image whose left half has one colour and right half another. */
    private static String image(File file, int left, int right) throws IOException {
        // 640×480 pixels, where column i % 640 below 320 takes left: i = 320 is column 320, the
        // first right-hand pixel. PNG when the name ends in .png, else JPEG at quality 95; returns
        // the path.
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 640 < 320 ? left : right;
        }
        Bitmap image = Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /**
     * Sends one line and reads until the server closes the socket; the reply is what the tests
     * compare with a state string, and a 10-second read timeout ends a silent wait.
     */
    private static String key(String line) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 1698)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write((line + "\n").getBytes());
            return new String(socket.getInputStream().readAllBytes());
        }
    }

    /**
     * The latest AlertDialog must be a new one titled appIsLocked; the previous prompt is then
     * dismissed.
     */
    private static AlertDialog passcodePrompt(AlertDialog previous) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (previous != null) {
            assertNotSame(previous, prompt);
            previous.dismiss();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.appIsLocked), shadowOf(prompt).getTitle().toString());
        return prompt;
    }

    /**
     * Types the PIN into the prompt's view, confirms it and runs the main looper so the check
     * takes effect.
     */
    private static AlertDialog enter(AlertDialog prompt, String pin) {
        ((EditText) shadowOf(prompt).getView()).setText(pin);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    /**
     * The resource id the kiosk button's drawable was created from, which tells the closed padlock
     * from the open one.
     */
    private static int padlock(MainActivity main) {
        return shadowOf(((ImageView) main.findViewById(R.id.kioskButton)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(MainActivity main, int id) {
        View view = main.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Reads four bytes of the backing array as a string in the default charset, regardless of the
     * buffer's position.
     */
    private static String fourCC(ByteBuffer data, int offset) {
        return new String(data.array(), offset, 4);
    }

    /**
     * Advances in 10 ms steps, so ms = 15 runs two steps, 20 ms in all.
     */
    private static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Polls every 10 ms for up to 30 seconds, then fails with "timed out".
     */
    private static void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }
}
