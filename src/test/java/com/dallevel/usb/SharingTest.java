package com.dallevel.usb;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.internal.telephony.ISms;
import com.dallevel.rest.PhotoSubmissionClient;
import com.dallevel.usb.util.SocialMediaUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import stubs.StandInCamera;
import stubs.StandInWebService;

import static com.dallevel.usb.GalleryTest.check;
import static com.dallevel.usb.GalleryTest.install;
import static com.dallevel.usb.GalleryTest.pager;
import static com.dallevel.usb.GalleryTest.settings;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sharing the gallery's and the session's photos: e-mail, SMS, QR, the slideshow server, Twitter, Instagram, Facebook. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {
    /**
     * Each of these four is set only by the tests that start it, and stop() checks for null before
     * shutting it down.
     */
    StandInWebService web;
    GreenMail mail;
    MainActivity main;
    StandInCamera camera;

    @After
    public void stop() {
        if (web != null) web.stop();
        if (mail != null) mail.stop();
        if (main != null) main.exitApp();
        if (camera != null) camera.stop();
    }

    /** A real 60x40 JPEG in the album. */
    static File photo(String name) throws Exception {
        // The album file is named with the current time. ImageIO then writes a 60x40 JPEG over it,
        // which lets later checks expect a width of 60.
        File f = GalleryTest.photo(name, System.currentTimeMillis());
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    void webService() {
        // The web service listens on its fixed port and keeps its files under the app's cache
        // directory.
        web = StandInWebService.start(StandInWebService.PORT, new File(RuntimeEnvironment.getApplication().getCacheDir(), "web"));
    }

    ImagePagerActivity galleryFromMain() {
        // Main is stored in the field so stop() exits it. Its gallery handler starts the grid,
        // which is made visible so its views get laid out.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.gallery(null);
        ImagePagerActivity grid = Robolectric.buildActivity(ImagePagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        check(grid, 0);
        return grid;
    }

    static AlertDialog dialog() {
        // This returns the latest dialog of any kind, so callers wait until the one they expect is
        // showing.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types the text and presses the "+" beside the field. */
    static void add(EditText field, String text) {
        // The "+" button is the second child of the field's parent.
        field.setText(text);
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();
    }

    static void until(BooleanSupplier done) throws Exception {
        // The deadline is 20 seconds, with the looper advanced 10 ms at a time between real
        // sleeps.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    static byte[] get(String url) throws Exception {
        // The whole response is read, which the slideshow server checks use.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Waits for the QR dialog and reads its code. */
    static String qrCode() throws Exception {
        // A progress dialog can show while the photo uploads, and it is itself an AlertDialog, so
        // it is skipped.
        until(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog));
        // The QR dialog's view is the ImageView itself.
        Bitmap qr = ((BitmapDrawable) ((ImageView) shadowOf(dialog()).getView()).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The pixels are turned into luminance, binarized and decoded, and the QR's text is the
        // shared link.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
    }

    @Test
    public void emailGoesThroughTheSmtpAccountOfTheSettings() throws Exception {
        // Port 0 makes GreenMail take a free port, which is read back below for the emailPort
        // setting. The login matches the account stored in settings.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.setUser("booth@example.com", "booth@example.com", "secret");
        mail.start();
        File photo = photo("a.jpg");
        // With usePhotosEmail set to "false", the photo is sent through this SMTP account.
        settings("usePhotosEmail", "false", "emailUser", "booth@example.com", "emailPassword", "secret",
                "emailHost", "127.0.0.1", "emailPort", String.valueOf(mail.getSmtp().getPort()));
        GalleryActivity pager = pager(0);
        pager.findViewById(R.id.emailButton).performClick();
        EditText field = dialog().findViewById(R.id.emailText);
        // A malformed address is rejected with a toast and not added.
        add(field, "not-an-address");
        assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast());
        add(field, "guest@example.org");
        // A valid address is added and the field is cleared.
        assertEquals("", field.getText().toString());
        // An address still typed at OK is sent as well, and it is listed first among the
        // recipients.
        field.setText("other@example.org");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // GreenMail keeps one received copy per recipient, so two recipients give two messages.
        until(() -> mail.getReceivedMessages().length == 2);
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("booth@example.com", ((InternetAddress) sent.getFrom()[0]).getAddress());
        assertEquals("[other@example.org, guest@example.org]", Arrays.toString(sent.getAllRecipients()));
        assertEquals("SLR Booth", sent.getSubject());
        MimeMultipart parts = (MimeMultipart) sent.getContent();
        assertEquals("a.jpg", parts.getBodyPart(0).getFileName());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), parts.getBodyPart(0).getInputStream().readAllBytes());
    }

    @Test
    public void emailGoesThroughTheWebServiceAndDropsAnInvalidTypedAddress() throws Exception {
        webService();
        File photo = photo("a.jpg");
        settings();
        pager(0).emailClick(null);
        add(dialog().findViewById(R.id.emailText), "guest@example.org");
        ((EditText) dialog().findViewById(R.id.emailText)).setText("half@");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        until(() -> !web.mails().isEmpty());
        StandInWebService.Mail sent = web.mails().get(0);
        assertEquals("guest@example.org", sent.to());
        assertEquals("SLR Booth", sent.subject());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(sent.attachments().get(0).toPath()));
    }

    @Test
    public void smsUploadsThePhotoAndTextsItsLink() throws Exception {
        webService();
        photo("a.jpg");
        // the device's part: telephony and its SMS service
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // An "isms" binder is registered that answers asBinder with a new Binder and every other
        // call with its return type's default value, which gives SmsManager a service to talk to.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ISms.class},
                (p, m, a) -> m.getName().equals("asBinder") ? new android.os.Binder() : ReflectionHelpers.defaultValueForType(m.getReturnType().getName())));
        settings();
        pager(0).findViewById(R.id.smsButton).performClick();
        until(() -> dialog() != null && dialog().findViewById(R.id.phoneText) != null);
        EditText field = dialog().findViewById(R.id.phoneText);
        // Text that is not a number is rejected with a toast.
        add(field, "call me");
        assertEquals("Invalid Phone Number", ShadowToast.getTextOfLatestToast());
        add(field, "5551234");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        until(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("5551234", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The parts are joined back into the whole message, which is only the link.
        String link = String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
        // The link is the base URL plus "/share/" plus the id of the first share the web service
        // recorded.
        assertEquals(PhotoSubmissionClient.baseUrl + "/share/" + web.shares().get(0).id(), link);
        // Reading the link back as an image gives the uploaded 60-pixel-wide photo.
        assertEquals(60, ImageIO.read(new URL(link)).getWidth());
    }

    @Test
    public void qrShowsTheCodeOfTheUploadedPhotosLink() throws Exception {
        webService();
        photo("a.jpg");
        settings();
        pager(0).qrClick(null);
        String link = qrCode();
        assertEquals(PhotoSubmissionClient.baseUrl + "/share/" + web.shares().get(0).id(), link);
        assertEquals(60, ImageIO.read(new URL(link)).getWidth());
    }

    @Test
    public void localQrLinkIsServedByTheSlideshowServerThatMainStarts() throws Exception {
        File photo = photo("a.jpg");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The Wi-Fi connection reports the loopback address, so the local link and the server both
        // use 127.0.0.1.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        settings("localQrUrl", "true");
        galleryFromMain().qrClick(null);
        String link = qrCode();
        // The local link is the slideshow server's port 8080 followed by the file name.
        assertEquals("http://127.0.0.1:8080/a.jpg", link);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), get(link));
        // The server's root page lists the photo's name in quotes.
        assertTrue(new String(get("http://127.0.0.1:8080/")).contains("'a.jpg'"));
    }

    @Test
    public void twitterAndInstagramGetTheFileUriOnlyWhenInstalled() throws Exception {
        File photo = photo("a.jpg");
        // A token is stored, yet without the apps installed each button only shows a toast.
        settings("twitter_token", "t");
        GalleryActivity pager = pager(0);
        pager.twitterClick(null);
        assertEquals("Twitter is not installed", ShadowToast.getTextOfLatestToast());
        pager.instagramClick(null);
        assertEquals("Instagram is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pager).getNextStartedActivity());

        // After the apps are installed, a fresh pager is built and both buttons are clicked.
        install("com.twitter.android");
        install("com.instagram.android");
        pager = pager(0);
        pager.findViewById(R.id.twitterButton).performClick();
        pager.findViewById(R.id.instagramButton).performClick();
        // Each call takes the most recent intent, so the order is the reverse of the clicks.
        for (String app : new String[]{"com.instagram.android", "com.twitter.android"}) {
            Intent send = shadowOf(pager).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(app, send.getPackage());
            // The photo is shared as a content URI from the file provider with a read grant, and
            // reading it gives the photo's bytes.
            assertEquals("com.dallevel.fileprovider", send.getData().getAuthority());
            assertEquals(send.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream in = pager.getContentResolver().openInputStream(send.getData())) {
                assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void facebookHandsThePhotosToTheShareDialog() throws Exception {
        photo("a.jpg");
        settings();
        ImagePagerActivity grid = galleryFromMain();
        grid.findViewById(R.id.fbButton).performClick();
        // with no Facebook app on this device the SDK answers through its own activity
        Intent shared = shadowOf(grid).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", shared.getComponent().getClassName());
    }

    @Test
    public void anNfcTapsAddressIsStoredWithTheSessionAndTheButtonsShareTheSessionPhoto() throws Exception {
        webService();
        camera = StandInCamera.start("Nikon", null);
        settings("prefTimerDelay", "1");
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        main = started.get();
        // The test waits for the camera connection and live view before the tap arrives.
        until(() -> main.getCamera() != null && camera.isLiveView());
        NdefMessage tag = new NdefMessage(NdefRecord.createUri("mailto:guest@example.org"));
        // The NDEF message with a mailto URI is delivered as a new intent, as an NFC tap would be.
        started.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{tag}));
        // The test waits until getState returns "3", after which the session's files to share are
        // read.
        until(() -> "3".equals(main.getState()));
        File photo = main.getFilesToShare().get(0);
        assertEquals("dsc_0001.jpg", photo.getName());
        // The list is kept beside the photo in the album directory and is written later, so the
        // test polls for its length.
        File list = new File(photo.getParentFile(), "email.lst");
        until(() -> list.length() > 0);
        assertEquals("[guest@example.org,dsc_0001.jpg,dsc_0001.jpg]", SocialMediaUtils.readFile(list).toString());

        // The session's e-mail button sends the session photo through the web service.
        main.findViewById(R.id.emailButton).performClick();
        add(dialog().findViewById(R.id.emailText), "guest@example.org");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !web.mails().isEmpty());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(web.mails().get(0).attachments().get(0).toPath()));
    }

    @Test
    public void capturedEmailsAreReadBackPerFile() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // Repeating the same address with the same files leaves one line, and only the file names
        // are kept, without their paths.
        SocialMediaUtils.captureEmail("a@example.org", Arrays.asList("/x/1.jpg", "/x/2.jpg"), prefs, app);
        SocialMediaUtils.captureEmail("a@example.org", Arrays.asList("/x/1.jpg", "/x/2.jpg"), prefs, app);
        SocialMediaUtils.captureEmail("b@example.org", Arrays.asList("/y/2.jpg"), prefs, app);
        File list = new File(MainActivity.getAlbumStorageDir("SLR Booth", prefs, app), "email.lst");
        // Each line holds the address followed by its file names, and b's single file is a line of
        // its own.
        assertEquals("[a@example.org,1.jpg,2.jpg, b@example.org,2.jpg]", SocialMediaUtils.readFile(list).toString());
        // The stored lines are turned into a map from file name to address. "2.jpg" is listed
        // under both addresses, and the later line, b, is the one kept.
        Map<String, String> byFile = PhotoSubmissionClient.parseStoredEmails(prefs, app);
        assertEquals("a@example.org", byFile.get("1.jpg"));
        assertEquals("b@example.org", byFile.get("2.jpg"));
    }
}
