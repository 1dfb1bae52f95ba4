package com.dallevel.rest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.dallevel.usb.MainActivity;
import com.dallevel.usb.util.SharedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.StandInWebService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the web service jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestClientsTest {
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * A blank 60×40 image encoded as JPEG at quality 90, used wherever a valid photo file is
     * needed.
     */
    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void storedEmailsKeepTheLastLineAndSkipSingleFields() throws Exception {
        File album = MainActivity.getAlbumStorageDir("SLR Booth", prefs, app);
        album.mkdirs();
        // Each line is an email followed by photo names. The one-field line must be skipped, and
        // 2.jpg, listed twice, must map to the email on the later line.
        Files.writeString(new File(album, "email.lst").toPath(),
                "a@example.com,1.jpg,2.jpg\nlonely@example.com\nb@example.com,2.jpg\n");
        assertEquals(Map.of("1.jpg", "a@example.com", "2.jpg", "b@example.com"), PhotoSubmissionClient.parseStoredEmails(prefs, app));
    }

    @Test
    public void usernameIsLicenceEmailThenAccountThenUnknownUser() {
        // An empty licence email counts as none; the order under test is licence email, then a
        // com.google account over any other account, then UnknownUser.
        prefs.edit().putString("licenceEmail", "").commit();
        assertEquals("UnknownUser", PhotoSubmissionClient.getUsername(app));
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));
        assertEquals("other@example.com", PhotoSubmissionClient.getUsername(app));
        shadowOf(accounts).addAccount(new Account("google@example.com", "com.google"));
        assertEquals("google@example.com", PhotoSubmissionClient.getUsername(app));
        prefs.edit().putString("licenceEmail", "licence@example.com").commit();
        assertEquals("licence@example.com", PhotoSubmissionClient.getUsername(app));
    }

    @Test
    public void uploadGives500WhenTheServiceCannotBeReached() throws Exception {
        // The upload is expected to need an active activity; with no service listening it must
        // report status 500.
        SharedState.setActiveActivity(Robolectric.setupActivity(Activity.class));
        File photo = new File(app.getCacheDir(), "a.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg());
        }
        assertEquals(500, PhotoSubmissionClient.uploadFile(photo, prefs, app, null));
    }

    @Test
    public void lowHeapNeverEnlargesTheSampledImageBeyondItsTarget() throws Exception {
        File photo = new File(app.getCacheDir(), "big.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8000, 6000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, out);
        }
        // Fills the heap until the 192 MB the source needs is more than is left.
        Runtime rt = Runtime.getRuntime();
        List<byte[]> hold = new ArrayList<>();
        System.gc();
        // 128 << 20 is 134,217,728 bytes; available heap is the maximum less what is allocated but
        // not free.
        while (rt.maxMemory() - rt.totalMemory() + rt.freeMemory() > 128 << 20) {
            // Held in 256 KiB blocks so the heap stays full until the image has been sampled.
            hold.add(new byte[256 << 10]);
        }
        // An 8000×6000 source for a 400×300 target is a ratio of 20; the test expects exactly
        // 400×300 back even when low memory forces coarser sampling.
        File out = PhotoSubmissionClient.getSampledImageAsTempFile(photo, 400, 300, "small", app);
        // Releases the filled heap before decoding the result's bounds.
        hold.clear();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), bounds);
        assertEquals(400, bounds.outWidth);
        assertEquals(300, bounds.outHeight);
    }

    @Test
    public void purchasesWithoutAUserAreNoneAndAskNothing() {
        // A null user must give an empty list rather than null, and no service is running for it
        // to reach.
        assertTrue(PurchaseServiceClient.loadPurchases(null, "key", "1", "id", app).isEmpty());
    }

    @Test
    public void printJobComesBackAsPostScriptOrNullWhenTheServiceFails() {
        StandInWebService web = StandInWebService.start(StandInWebService.PORT, new File(app.getCacheDir(), "web"));
        try {
            PrintJob job = new PrintJob();
            job.setImageData(jpeg());
            // A 4×6 inch sheet at 72 points per inch gives the page size 288 × 432 points checked
            // below.
            job.setMediaType("na_index-4x6_4x6in");
            job.setMimeType("application/postscript");
            String ps = new String(PrintFormatterClient.formatPrintJob(job, app).getPrintData(), StandardCharsets.US_ASCII);
            assertTrue(ps, ps.startsWith("%!PS") && ps.contains("/PageSize [288 432]"));

            // Three bytes are no image, so formatting must fail and return null.
            job.setImageData(new byte[]{1, 2, 3});
            assertNull(PrintFormatterClient.formatPrintJob(job, app));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            web.stop();
        }
    }
}
