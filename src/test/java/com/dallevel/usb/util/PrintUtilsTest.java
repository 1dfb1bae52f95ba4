package com.dallevel.usb.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.pdf.PdfDocument;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dallevel.usb.GalleryActivity;
import com.dallevel.usb.MainActivity;
import com.dallevel.usb.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.harmony.x.print.ipp.IppAttributeGroup;
import org.apache.harmony.x.print.ipp.IppPrinter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import stubs.Host;
import stubs.StandInWebService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PrintUtilsTest.UsbPrinterConnection.class, PrintUtilsTest.SystemPrint.class })
public class PrintUtilsTest {
    @org.junit.Before
    public void host() {
        stubs.Host.prepare();
    }

    static final String PRINTER = "http://127.0.0.1:8631/printers/photo";
    static final String MEDIA = "na_index-4x6_4x6in";

    /** What the app sends to a USB printer: the bulk transfers of every connection. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterConnection {
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        static final List<String> calls = new ArrayList<String>();
        static boolean failing;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (failing) return -1;
            sent.write(buffer, 0, length);
            return length;
        }

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) { return calls.add("claim"); }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) { return calls.add("release"); }

        @Implementation
        protected void close() { calls.add("close"); }
    }

    /** The pages a PDF is started with; this host has no PDF writer, so a page fails as it would without the shadow. */
    @Implements(PdfDocument.class)
    public static class PdfPages {
        static final List<String> pages = new ArrayList<String>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            pages.add(info.getPageWidth() + "x" + info.getPageHeight());
            throw new IllegalStateException("document is closed!");
        }
    }

    /** The jobs handed to Android's print framework (the host has no print spooler). */
    @Implements(PrintManager.class)
    public static class SystemPrint {
        static final List<String> jobs = new ArrayList<String>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 600; x++) for (int y = 0; y < 400; y++) image.setRGB(x, y, x * 400 + y);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static File photo(File dir) throws Exception {
        dir.mkdirs();
        return Files.write(new File(dir, "photo.jpg").toPath(), jpeg()).toFile();
    }

    static SharedPreferences prefs(String printerUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("printerUrl", printerUrl).putString("mediaSize", MEDIA).commit();
        return prefs;
    }

    /** The printer's newest job (the highest job-id), or null. */
    static IppAttributeGroup newestJob() throws Exception {
        Vector<IppAttributeGroup> jobs = new IppPrinter(new URI(PRINTER)).requestJobs("copies", "media", "document-format", "job-k-octets")
                .getAgroups().get(IppAttributeGroup.TAG_JOB_ATTRIBUTES);
        IppAttributeGroup newest = null;
        for (IppAttributeGroup job : jobs == null ? new Vector<IppAttributeGroup>() : jobs) if (id(job) > id(newest)) newest = job;
        return newest;
    }

    static int id(IppAttributeGroup job) {
        return job == null ? 0 : (Integer) value(job, "job-id");
    }

    static Object value(IppAttributeGroup group, String name) {
        return group.get(group.findAttribute(name)).getValue().get(0);
    }

    /** The first job newer than the given one to reach the printer; the main looper runs meanwhile. */
    static IppAttributeGroup awaitJobAfter(IppAttributeGroup last) throws Exception {
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            IppAttributeGroup newest = i % 20 == 0 ? newestJob() : null;
            if (id(newest) > id(last)) return newest;
            Thread.sleep(10);
        }
        throw new AssertionError("no job reached the printer");
    }

    /** Runs the main looper until the condition holds (background threads post their toasts there). */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareButtonPrintsTheAskedCopiesOnTheIppPrinter() throws Exception {
        SharedPreferences prefs = prefs(PRINTER + " - image/jpeg,application/pdf");
        photo(MainActivity.getAlbumStorageDir("SLR Booth", prefs, RuntimeEnvironment.getApplication()));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        IppAttributeGroup last = newestJob();

        gallery.findViewById(R.id.printButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("10");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Cannot print more than 10 copies", ShadowToast.getTextOfLatestToast());

        gallery.findViewById(R.id.printButton).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        IppAttributeGroup job = awaitJobAfter(last);
        assertEquals(2, value(job, "copies"));
        assertEquals(MEDIA, value(job, "media"));
        assertEquals("image/jpeg", value(job, "document-format"));
        await(() -> ShadowToast.shownToastCount() >= 3); // "sent to the printer" from the dialog, then from printPhoto
    }

    @Test
    public void printersWithoutJpegGetPdfOrPostScript() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = photo(activity.getFilesDir());
        StandInWebService web = StandInWebService.start(StandInWebService.PORT, new File(activity.getFilesDir(), "web"));
        try {
            // PDF comes before PostScript; this host has no PDF writer (PdfDocument's natives are missing)
            PrintUtils.printPhoto(photo, prefs(PRINTER + " - application/postscript,application/pdf"), 1, activity);
            awaitToast("document is closed!");

            IppAttributeGroup last = newestJob();
            PrintUtils.printPhoto(photo, prefs(PRINTER + " - application/postscript"), 1, activity);
            IppAttributeGroup job = awaitJobAfter(last);
            assertEquals("application/postscript", value(job, "document-format"));
            assertTrue((Integer) value(job, "job-k-octets") > 0);
            assertEquals(Collections.singletonList("POST /rest/format 200"), web.requests());
            awaitToast(activity.getString(R.string.sent_to_printer));
        } finally {
            web.stop();
        }
    }

    @Test
    public void ftpPrintLandsOncePerCopy() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File home = new File(activity.getFilesDir(), "ftp");
        new File(home, "prints").mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("booth");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            int port = ((DefaultFtpServer) server).getListener("default").getPort();
            SharedPreferences prefs = prefs("ftp");
            prefs.edit().putString("printerFtpUrl", "ftp://booth:secret@127.0.0.1:" + port + "/prints")
                    .putString("printWidth", "300").putString("printHeight", "200").putString("printBorder", "10").commit();
            PrintUtils.printPhoto(photo(activity.getFilesDir()), prefs, 3, activity);
            awaitToast(activity.getString(R.string.sent_to_printer));
            File[] prints = new File(home, "prints").listFiles();
            assertEquals(3, prints.length);
            for (File print : prints) {
                BufferedImage image = ImageIO.read(print); // the photo fitted into 300x200, then a 10 pixel border
                assertEquals(320, image.getWidth());
                assertEquals(220, image.getHeight());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void autoPrintAfterTheSessionSendsPrintCopies() throws Exception {
        Host.prepare();
        SharedPreferences prefs = prefs(PRINTER + " - image/jpeg");
        prefs.edit().putBoolean("printEnabled", true).putString("printCopies", "3").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        IppAttributeGroup last = newestJob();
        main.onCapturedPictureReceived(1, "DSC_0001.JPG", null, null, 1, jpeg()); // as the camera hands it over
        IppAttributeGroup job = awaitJobAfter(last);
        assertEquals(3, value(job, "copies"));
        assertEquals(MEDIA, value(job, "media"));
        await(() -> ShadowToast.showedToast(main.getString(R.string.sent_to_printer)));
    }

    @Test
    public void mediaSizesComeFromThePrinterOrTheUsbList() {
        assertEquals(Collections.singletonList(MEDIA), PrintUtils.getMediaSizes(prefs(PRINTER + " - image/jpeg")));
        assertEquals(Arrays.asList("4x6in", "5x7in", "8x10in", "8.5x11in"), PrintUtils.getMediaSizes(prefs("usb:/dev/bus/usb/001/002")));
    }

    /** IPP as the app uses it: a 1setOf keyword asked and read back, media-supported before media-default. */
    @Test
    public void mediaSupportedIsReadFromAllItsValues() throws Exception {
        ByteArrayOutputStream asked = new ByteArrayOutputStream();
        HttpServer printer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        printer.createContext("/", exchange -> {
            exchange.getRequestBody().transferTo(asked);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(0x01010000); // IPP/1.1, successful-ok
            out.writeInt(1);
            out.writeByte(4); // printer attributes
            String[][] attributes = { { "media-default", MEDIA }, { "media-supported", MEDIA }, { "", "na_5x7_5x7in" }, { "", "iso_a4_210x297mm" } };
            for (String[] attribute : attributes) {
                out.writeByte(0x44); // keyword
                out.writeShort(attribute[0].length());
                out.writeBytes(attribute[0]);
                out.writeShort(attribute[1].length());
                out.writeBytes(attribute[1]);
            }
            out.writeByte(3);
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        printer.start();
        try {
            String url = "http://127.0.0.1:" + printer.getAddress().getPort() + "/printers/x - image/jpeg";
            assertEquals(Arrays.asList(MEDIA, "na_5x7_5x7in", "iso_a4_210x297mm"), PrintUtils.getMediaSizes(prefs(url)));
            assertTrue(new String(asked.toByteArray(), StandardCharsets.ISO_8859_1).contains(
                    "D\0\024requested-attributes\0\023printer-description" + "D\0\0\0\014job-template"));
        } finally {
            printer.stop(0);
        }
    }

    @Test
    public void usbPrintSendsPostScriptToThePrinterInterface() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[] { printer });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04a9, 0x1234, 0, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "1"; }
                });
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        StandInWebService web = StandInWebService.start(StandInWebService.PORT, new File(activity.getFilesDir(), "web"));
        try {
            PrintUtils.printPhoto(photo(activity.getFilesDir()), prefs("usb:/dev/bus/usb/001/002"), 1, activity);
            awaitToast(activity.getString(R.string.sent_to_printer));
            assertEquals("%!PS", new String(UsbPrinterConnection.sent.toByteArray(), 0, 4, StandardCharsets.US_ASCII));
            assertEquals(Arrays.asList("claim", "release", "close"), UsbPrinterConnection.calls);
            UsbPrinterConnection.failing = true; // a transfer the printer doesn't take is no print
            PrintUtils.printPhoto(photo(activity.getFilesDir()), prefs("usb:/dev/bus/usb/001/002"), 1, activity);
            awaitToast("USB transfer to the printer failed");
            assertEquals(Arrays.asList("claim", "release", "close", "claim", "release", "close"), UsbPrinterConnection.calls);
        } finally {
            web.stop();
        }
    }

    @Test
    @Config(shadows = PdfPages.class)
    public void aPortraitPhotoGetsAPortraitPdfPageAlsoWithNoMediaSize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = new File(activity.getFilesDir(), "portrait.jpg");
        ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        SharedPreferences prefs = prefs(PRINTER + " - application/pdf");
        PrintUtils.printPhoto(photo, prefs, 1, activity);
        await(() -> PdfPages.pages.size() == 1);
        prefs.edit().remove("mediaSize").commit();
        PrintUtils.printPhoto(photo, prefs, 1, activity);
        await(() -> PdfPages.pages.size() == 2);
        assertEquals(Arrays.asList("288x432", "288x432"), PdfPages.pages); // 4x6in at 72 points an inch
    }

    @Test
    public void systemPrintWhenNoPrinterIsSet() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        photo(MainActivity.getAlbumStorageDir("SLR Booth", prefs, RuntimeEnvironment.getApplication()));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        gallery.findViewById(R.id.printButton).performClick();
        assertEquals(Collections.singletonList("photo.jpg"), SystemPrint.jobs);
    }

    @Test
    public void aPrinterThatRefusesTheJobToastsItsError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrintUtils.printPhoto(photo(activity.getFilesDir()), prefs("http://127.0.0.1:8631/printers/none - image/jpeg"), 1, activity);
        awaitToast("The printer or class does not exist.");
    }

    @Test
    public void paperSizesFromMediaNames() {
        assertArrayEquals(new String[] { "4in", "6in" }, PrintUtils.getPaperSize(MEDIA));
        assertArrayEquals(new String[] { "8.5in", "11in" }, PrintUtils.getPaperSize("na_letter_8.5x11in"));
        assertArrayEquals(new String[] { "210mm", "297mm" }, PrintUtils.getPaperSize("iso_a4_210x297mm"));
        assertArrayEquals(new String[] { "5in", "7in" }, PrintUtils.getPaperSize("5x7in"));
        assertNull(PrintUtils.getPaperSize("a4"));
        assertArrayEquals(new double[] { 4, 6 }, PrintUtils.parseMediaSize(MEDIA), 0);
        assertArrayEquals(new double[] { 210 / 25.4, 297 / 25.4 }, PrintUtils.parseMediaSize("iso_a4_210x297mm"), 1e-9);
        assertArrayEquals(new double[] { 8.5, 11 }, PrintUtils.parseMediaSize("8.5x11in"), 0);
    }
}
