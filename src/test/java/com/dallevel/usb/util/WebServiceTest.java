package com.dallevel.usb.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.dallevel.rest.PhotoSubmissionClient;
import com.dallevel.usb.GalleryActivity;
import com.dallevel.usb.MainActivity;
import com.dallevel.usb.R;
import com.dallevel.usb.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.StandInCamera;
import stubs.StandInWebService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The web service jobs, through the app's activities against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebServiceTest {
    static final String ALBUM = "SLR Booth";
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    StandInWebService web;
    StandInCamera cam;
    MainActivity main;

    @Before
    public void startService() {
        web = StandInWebService.start(StandInWebService.PORT, new File(app.getCacheDir(), "web"));
        Host.prepare();
    }

    @After
    public void stop() {
        BillingService.purchasedSkus.clear();
        if (main != null) main.exitApp();
        if (cam != null) cam.stop();
        web.stop();
    }

    /**
     * Sleeping lets the app's background threads progress, and idling the paused main looper runs
     * the UI work they post. The test fails with "timed out" after 60 seconds.
     */
    void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    /** Pays (the billing stand-in's test-only purchase) and turns on auto upload. */
    SharedPreferences.Editor paidAutoUpload() {
        // purchasedSkus is static and outlives the test, which is why stop() clears it.
        BillingService.purchasedSkus.add("pro");
        return prefs.edit().putBoolean("autoGalleryUpload", true);
    }

    File album() {
        return MainActivity.getAlbumStorageDir(ALBUM, prefs, app);
    }

    File photo(String name) throws Exception {
        File f = new File(album(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Each photo is 2400 by 1600 pixels, so the widths asserted later (1800, 640, 600) are
            // the app's resized copies, not the source.
            Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    List<String> submissions(String user) throws Exception {
        // The asserts show four tab-separated fields per line: file name, "Unknown", the guest
        // email (empty when none) and the album password (the text "null" when none is set).
        return Files.readAllLines(new File(web.folder(), "submit/" + user + "/" + ALBUM + "/submissions.txt").toPath());
    }

    int width(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read, so outWidth is filled without
        // allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o.outWidth;
    }

    @Test
    public void sessionPhotoIsUploadedInThreeSizesAndRemovedWhenRejected() throws Exception {
        // A one-second timer and autoApprove off, so after the shot the test can wait for the no
        // button to reject the photo.
        paidAutoUpload().putString("licenceEmail", "booth@example.com").putString("albumPassword", "secret")
                .putString("prefTimerDelay", "1").putBoolean("autoApprove", false).commit();
        cam = StandInCamera.start("Nikon", null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> cam.isLiveView());
        main.findViewById(R.id.cameraButton).performClick();
        // Request log entries read as method, path and HTTP status.
        until(() -> web.requests().contains("POST /rest/submit 200"));
        String name = web.storedFiles("booth@example.com", ALBUM).get(0);
        assertEquals(List.of(name + "\tUnknown\t\tsecret"), submissions("booth@example.com"));
        // The same upload is stored in three folders, full, screen and thumb, and each is checked
        // by its width.
        assertEquals(640, width(web.storedFile("booth@example.com", ALBUM, "full", name)));
        assertEquals(640, width(web.storedFile("booth@example.com", ALBUM, "screen", name)));
        assertEquals(600, width(web.storedFile("booth@example.com", ALBUM, "thumb", name)));

        until(() -> main.findViewById(R.id.noButton).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.noButton).performClick();
        // Rejecting the photo must delete the service's stored copy.
        until(() -> web.storedFiles("booth@example.com", ALBUM).isEmpty());
    }

    @Test
    public void resumeSyncsTheMissingPhotosInNameOrderWithTheirEmails() throws Exception {
        paidAutoUpload().commit();
        photo("b.jpg");
        photo("a.jpg");
        // C.JPG is already on the service as c.jpg, so only a.jpg and b.jpg should be posted, and
        // a.jpg first, although b.jpg was written first.
        File stored = web.storedFile("UnknownUser", ALBUM, "full", "c.jpg");
        stored.getParentFile().mkdirs();
        Files.copy(photo("C.JPG").toPath(), stored.toPath());
        // email.lst lines hold an email and a file name, so b.jpg is sent with the guest address.
        Files.writeString(new File(album(), "email.lst").toPath(), "guest@example.com,b.jpg\n");

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> web.requests().stream().filter(r -> r.startsWith("POST")).count() == 2);
        assertEquals(List.of("a.jpg\tUnknown\t\tnull", "b.jpg\tUnknown\tguest@example.com\tnull"), submissions("UnknownUser"));
        // The 2400-wide source is stored 1800 wide in the screen size.
        assertEquals(1800, width(web.storedFile("UnknownUser", ALBUM, "screen", "a.jpg")));
    }

    @Test
    public void galleryDeleteRemovesTheUploadedCopy() throws Exception {
        paidAutoUpload().commit();
        File photo = photo("a.jpg");
        app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getAbsolutePath();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().visible().get();
        // The upload runs on the test thread and returns the HTTP status, so the copy exists
        // before the delete is clicked.
        assertEquals(200, PhotoSubmissionClient.uploadFile(photo, prefs, gallery, null));

        gallery.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> web.storedFiles("UnknownUser", ALBUM).isEmpty());
        // Confirming the delete removes both the uploaded copy and the local file.
        assertFalse(photo.exists());
    }

    @Test
    public void purchasesAreFetchedAndRefusedSoTheAppStaysFree() throws Exception {
        // The stored unlock and a single-use expiry a day ahead (86,400,000 ms) must not make the
        // app paid when the service refuses the purchase fetch.
        prefs.edit().putString("licenceEmail", "booth@example.com").putBoolean("hasUnlock", true)
                .putLong("singleUseExpiry", System.currentTimeMillis() + 86_400_000L).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen must both start the next activity and have made exactly one request.
        until(() -> shadowOf(splash).peekNextStartedActivity() != null && web.requests().size() == 1);
        Intent next = shadowOf(splash).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        until(() -> web.requests().size() >= 2);
        for (String request : web.requests()) {
            // Every request is a purchase fetch with the email URL-encoded ("@" as %40), any key,
            // answered 403.
            assertTrue(request, request.matches("GET /rest/purchases\\?user=booth%40example.com&key=.* 403"));
        }
        assertTrue(Version.isFree(main));
    }

    @Test
    public void shareLinkServesTheUploadedPhoto() throws Exception {
        String link = PhotoShareClient.createUrl(new PhotoShareClient().uploadFile(photo("a.jpg"), app));
        assertTrue(link, link.startsWith(PhotoSubmissionClient.baseUrl + "/share/"));
        try (InputStream in = new URL(link).openStream()) {
            // The downloaded bytes must equal the service's stored share file, which is the
            // 1800-wide resize.
            assertArrayEquals(Files.readAllBytes(web.shares().get(0).file().toPath()), in.readAllBytes());
        }
        assertEquals(1800, width(web.shares().get(0).file()));
    }
}
