package com.dallevel.usb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.Host;
import stubs.StandInWebService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    StandInWebService web;
    GreenMail mail;

    @After
    public void stop() {
        if (web != null) web.stop();
        if (mail != null) mail.stop();
    }

    static File photo(String name) throws Exception {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "slr booth");
        album.mkdirs();
        File f = new File(album, name);
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        img.setRGB(5, 5, 0xFF0000);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    GalleryActivity pager(String... prefs) {
        Host.prepare();
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1].equals("true") || prefs[i + 1].equals("false")) e.putBoolean(prefs[i], Boolean.parseBoolean(prefs[i + 1]));
            else e.putString(prefs[i], prefs[i + 1]);
        }
        e.commit();
        return Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("index", 0)).setup().visible().get();
    }

    void until(BooleanSupplier done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void emailSmtp() throws Exception {
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.setUser("booth@example.com", "booth@example.com", "secret");
        mail.start();
        File f = photo("a.jpg");
        GalleryActivity g = pager("usePhotosEmail", "false", "emailUser", "booth@example.com", "emailPassword", "secret", "emailHost", "127.0.0.1", "emailPort", "" + mail.getSmtp().getPort());
        g.findViewById(R.id.emailButton).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText t = d.findViewById(R.id.emailText);
        t.setText("not-an-address");
        ((ViewGroup) t.getParent()).getChildAt(1).performClick();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        t.setText("guest@example.org");
        ((ViewGroup) t.getParent()).getChildAt(1).performClick();
        t.setText("other@example.org");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> mail.getReceivedMessages().length >= 2, 20); boolean ok = true;
        System.out.println("GOT " + ok + " " + mail.getReceivedMessages().length);
        for (java.util.Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) { String st = java.util.Arrays.toString(en.getValue()); if (st.contains("mail")) System.out.println("THREAD " + en.getKey() + " " + st); }
        for (javax.mail.internet.MimeMessage m : mail.getReceivedMessages()) {
            System.out.println("MAIL " + java.util.Arrays.toString(m.getAllRecipients()) + " " + m.getSubject() + " " + m.getContentType());
            javax.mail.internet.MimeMultipart mp = (javax.mail.internet.MimeMultipart) m.getContent();
            System.out.println(" part " + mp.getBodyPart(0).getFileName() + " " + mp.getBodyPart(0).getSize());
        }
    }

    @Test
    public void emailService() throws Exception {
        web = StandInWebService.start(StandInWebService.PORT, new File(RuntimeEnvironment.getApplication().getCacheDir(), "web"));
        File f = photo("a.jpg");
        GalleryActivity g = pager();
        g.findViewById(R.id.emailButton).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.emailText)).setText("guest@example.org");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !web.mails().isEmpty(), 10);
        System.out.println("MAILS " + web.mails());
    }

    @Test
    public void sms() throws Exception {
        web = StandInWebService.start(StandInWebService.PORT, new File(RuntimeEnvironment.getApplication().getCacheDir(), "web"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms.class, org.robolectric.util.ReflectionHelpers.createNullProxy(com.android.internal.telephony.ISms.class));
        File f = photo("a.jpg");
        GalleryActivity g = pager();
        g.findViewById(R.id.smsButton).performClick();
        until(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.phoneText) != null, 10);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText t = d.findViewById(R.id.phoneText);
        t.setText("abc");
        ((ViewGroup) t.getParent()).getChildAt(1).performClick();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        t.setText("5551234");
        ((ViewGroup) t.getParent()).getChildAt(1).performClick();
        t.setText("5559876");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowSmsManager sm = shadowOf(android.telephony.SmsManager.getDefault());
        until(() -> sm.getLastSentMultipartTextMessageParams() != null, 10);
        System.out.println("SMS " + sm.getLastSentMultipartTextMessageParams().getDestinationAddress() + " " + sm.getLastSentMultipartTextMessageParams().getParts() + " shares " + web.shares());
    }

    @Test
    public void qr() throws Exception {
        web = StandInWebService.start(StandInWebService.PORT, new File(RuntimeEnvironment.getApplication().getCacheDir(), "web"));
        File f = photo("a.jpg");
        GalleryActivity g = pager();
        g.findViewById(R.id.qrButton).performClick();
        until(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing() && !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog), 10);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("QR dialog " + shadowOf(d).getTitle() + " view " + shadowOf(d).getView());
        Bitmap bmp = ((BitmapDrawable) ((ImageView) shadowOf(d).getView()).getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String text = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        System.out.println("QR TEXT " + text);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(text).openConnection();
        System.out.println("GET " + c.getResponseCode() + " " + c.getContentType() + " " + c.getInputStream().readAllBytes().length + " vs " + f.length());
    }

    @Test
    public void twitterInstagram() throws Exception {
        File f = photo("a.jpg");
        GalleryActivity g0 = pager("twitter_token", "t");
        g0.twitterClick(null);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " next " + shadowOf(g0).getNextStartedActivity());
        for (String pkg : new String[]{"com.twitter.android", "com.instagram.android"}) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            shadowOf(g0.getPackageManager()).addResolveInfoForIntent(launch, ri);
        }
        GalleryActivity g = pager();
        g.findViewById(R.id.twitterButton).performClick();
        Intent i = shadowOf(g).getNextStartedActivity();
        System.out.println("next " + i + " data " + i.getData() + " flags " + i.getFlags());
        System.out.println(g.getContentResolver().openInputStream(i.getData()).readAllBytes().length);
        g.findViewById(R.id.instagramButton).performClick();
        i = shadowOf(g).getNextStartedActivity();
        System.out.println("next " + i + " data " + i.getData());
    }

    @Test
    public void facebook() throws Exception {
        File f = photo("a.jpg");
        com.facebook.FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        GalleryActivity g = pager();
        g.findViewById(R.id.fbButton).performClick();
        Intent fb = shadowOf(g).getNextStartedActivity();
        System.out.println("FB next " + fb + " dialog " + ShadowDialog.getLatestDialog());
        for (String k : fb.getExtras().keySet()) System.out.println("  " + k + " = " + fb.getExtras().get(k));
        Bundle b = fb.getBundleExtra("com.facebook.platform.protocol.PROTOCOL_EXTRAS"); if (b != null) for (String k : b.keySet()) System.out.println("    " + k + " = " + b.get(k));
    }
}
