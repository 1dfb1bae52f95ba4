/*
 * Robolectric tests for the settings screen and the about and help pages. The first test walks
 * every preference on the settings fragment, changes each one the way its widget would, and
 * compares the stored key and value type against READ_AS. The other tests drive the brightness
 * slider's dialog, carry edited settings back into a paused main session, follow the about page to
 * help, and switch the UI mode to television to check that help shows a QR dialog instead of
 * starting activities. The helpers until and idle run the main looper in 10 ms steps between real
 * sleeps, so background threads and posted tasks both make progress. The helper next polls started
 * intents until one targets the wanted class.
 */
package com.dallevel.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallevel.usb.view.CountdownImageView;

import net.lantavik.android.preference.SliderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.StandInCamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /** Each setting with the type the code reads it as (numbers are read from strings). */
    private static final Map<String, Class<?>> READ_AS = new HashMap<>();

    static {
        // The keys are split on single spaces, so each word becomes one key in the map.
        for (String key : ("prefTimerDelay prefSecondaryTimerDelay prefShutterDelay retryDelay autoApproveDelay restartLiveViewDelay "
                + "showCapturedPictureDuration capturedPictureSampleSize videoDuration imageFilter filePicker backgroundImage startText "
                + "lookAtCamera endText albumName gifFormat emailUser emailPassword emailHost emailPort twitterHashtag kioskPIN printerUrl "
                + "printerFtpUrl mediaSize printCopies printWidth printHeight printBorder displayName albumPassword licenceEmail "
                + "screenSaverDelay").split(" ")) {
            // change() gives these preferences text or list values, or a chooser path, and each of
            // these ends up stored as a String.
            READ_AS.put(key, String.class);
        }
        for (String key : ("autoApprove autoRestartLiveView autoStartLiveView stopLiveViewForPhoto mirrorPreview flipPreview fillPreview "
                + "DOWNLOAD_RAW DELETE_JPG highQuality obfuscate showInfo hideUi allowVideo duplicateFilmstrip storePhotosOnSdCard "
                + "removeIndividualPhotos createGifs usePhotosEmail twitterEnabled localQrUrl allowDeleteInGallery allowFacebookInGallery "
                + "allowTwitterInGallery allowInstagramInGallery allowEmailInGallery allowSmsInGallery allowQRInGallery allowPrintInGallery "
                + "kioskMode kioskModeDefault kioskTemplate kioskGallery kioskFacebook kioskTwitter kioskInstagram kioskEmail kioskSms "
                + "kioskQr kioskPrint printEnabled autoGalleryUpload screenSaverEnabled").split(" ")) {
            // These keys belong to toggles, which change() flips, so each is stored as a Boolean.
            READ_AS.put(key, Boolean.class);
        }
        // The slider preferences store floats. change() sets them to 0.25f, and the slider test
        // expects brightness to start at 0.5.
        READ_AS.put("brightness", Float.class);
        READ_AS.put("saturation", Float.class);
        // The button colour is stored as an int once an item is picked in its colour dialog.
        READ_AS.put("buttonColor", Integer.class);
    }

    /**
     * This is the default store, the one the settings activity writes to and the assertions read
     * back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void everySettingIsOnTheScreenAndStoredUnderTheKeyAndTypeTheCodeReads() throws Exception {
        // This is written before the activity is built, so the screen starts with a printer URL
        // already stored. The media-size list is then expected to fill with four sizes.
        prefs.edit().putString("printerUrl", "usb:/dev/bus/usb/001/002").commit();
        // setup() runs create, start and resume, so the preference fragment is attached before
        // findPreference is called.
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        ListPreference media = (ListPreference) screen(settings).findPreference("mediaSize");
        // The entry values are not there right away, so the test polls instead of asserting at
        // once.
        until(() -> media.getEntryValues().length > 0);
        // change() selects the last of these values, "8.5x11in", when it reaches this list.
        assertEquals(List.of("4x6in", "5x7in", "8x10in", "8.5x11in"), List.of(media.getEntryValues()));
        Map<String, Class<?>> stored = new HashMap<>();
        // change() recurses from the root screen and records one entry for each leaf preference
        // key.
        change(screen(settings).getPreferenceScreen(), settings, stored);
        // Map equality checks both the key set and the types. A setting missing from the screen,
        // an extra preference, or a number stored as an Integer instead of a String all fail here.
        assertEquals(READ_AS, stored);
        // The summary shows the path that change() fed back from the file chooser.
        assertEquals("/sdcard/logo.png", screen(settings).findPreference("filePicker").getSummary());
    }

    @Test
    public void sliderPreferenceStoresTheValueSetInItsDialog() throws Exception {
        PreferenceScreen screen = screen(Robolectric.buildActivity(SettingsActivity2.class).setup().get()).getPreferenceScreen();
        SliderPreference brightness = (SliderPreference) screen.findPreference("brightness");
        // The default is already stored before the dialog opens.
        assertEquals(0.5f, prefs.getFloat("brightness", 0), 0);
        // The loop scans the flattened root adapter for the slider's position and clicks it the
        // way a tap would, which opens the preference's dialog.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == brightness) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        AlertDialog dialog = (AlertDialog) brightness.getDialog();
        SeekBar bar = dialog.findViewById(net.lantavik.android.preference.R.id.slider_preference_seekbar);
        // With the 0.45 asserted below, one left key press moves the value by 0.05, which is 500
        // progress units at 5000 for 0.5.
        assertEquals(5000, bar.getProgress());
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is drained so the work posted by the positive button runs before the store is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // A tolerance is used because the stored float is derived from the bar's progress.
        assertEquals(0.45f, prefs.getFloat("brightness", 0), 0.0001);
        assertEquals(0.45f, brightness.getValue(), 0.0001);
    }

    @Test
    public void aChangeInSettingsShowsOnReturningToTheSession() throws Exception {
        StandInCamera cam = StandInCamera.start("Nikon", null);
        try {
            Host.prepare();
            ActivityController<MainActivity> session = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = session.get();
            // The test waits until main has a camera and has inflated the settings button.
            until(() -> main.getCamera() != null && main.findViewById(R.id.settingsButton) != null);
            idle(1000);
            main.findViewById(R.id.settingsButton).performClick();
            // The intent that main started is reused to build the settings activity, so it opens
            // the same way it would from the session.
            Intent open = next(main, SettingsActivity2.class);
            // Main is paused and stopped here, then restarted and resumed below, which takes it
            // through a real return from settings.
            session.pause().stop();

            ActivityController<SettingsActivity2> settings = Robolectric.buildActivity(SettingsActivity2.class, open).setup();
            PreferenceFragment screen = screen(settings.get());
            ((EditTextPreference) screen.findPreference("startText")).setText("Smile!");
            ((EditTextPreference) screen.findPreference("prefTimerDelay")).setText("2");
            // The colour picker is opened through its click listener, and item 3 is chosen, as in
            // change().
            Preference color = screen.findPreference("buttonColor");
            color.getOnPreferenceClickListener().onPreferenceClick(color);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            // Settings is torn down completely before main comes back, so its writes are in the
            // store first.
            settings.pause().stop().destroy();

            session.restart().resume();
            idle(1000);
            assertEquals("Smile!", ((TextView) main.findViewById(R.id.start_text)).getText().toString());
            View button = main.findViewById(R.id.cameraButton);
            // The button is drawn into a bitmap so the pixel at its horizontal centre and one
            // sixth of its height can be compared with the colour picked above.
            Bitmap look = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
            button.draw(new Canvas(look));
            assertEquals(0xFFD32F2F, look.getPixel(button.getWidth() / 2, button.getHeight() / 6));
            // The timer delay was set to "2", so shortly after capture starts the countdown reads
            // 2.
            main.capture(null);
            idle(100);
            assertEquals(2, ((CountdownImageView) main.findViewById(R.id.liveView)).getCountdownTime());
            main.cancelClick(null);
            main.exitApp();
        } finally {
            cam.stop();
        }
    }

    @Test
    public void aboutShowsTheNameAndVersionAndLeadsToHelp() throws Exception {
        Host.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> main.findViewById(R.id.leftSideLayout) != null);
        ViewGroup left = main.findViewById(R.id.leftSideLayout);
        // The last child of the left-side layout is clicked, and the test then expects
        // AboutActivity to be started.
        left.getChildAt(left.getChildCount() - 1).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(main, AboutActivity.class)).setup().get();
        // Main is no longer needed once the about intent has been taken.
        main.exitApp();
        // The test relies on the about layout's child order: 1 is the name, 2 is the version and 3
        // is the link to help.
        ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), ((TextView) page.getChildAt(1)).getText().toString());
        assertEquals("Version 1.0", ((TextView) page.getChildAt(2)).getText().toString());
        page.getChildAt(3).performClick();
        // next polls until a HelpActivity intent appears and fails after 30 seconds.
        assertNotNull(next(about, HelpActivity.class));
    }

    @Test
    public void helpHandlersOpenMailVideoAndWebOrShowQrCodesOnATv() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.emailClicked(null);
        // The mail handler wraps its intent in a chooser, so the real mail intent is the
        // EXTRA_INTENT.
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals("info@camerahelp.example", mail.getData().getSchemeSpecificPart());
        help.youtubeClicked(null);
        // The video handler targets the app's package directly.
        assertEquals("com.google.android.youtube", shadowOf(help).getNextStartedActivity().getPackage());
        help.webClicked(null);
        assertEquals("https://www.camerahelp.example/help-centre", shadowOf(help).getNextStartedActivity().getDataString());

        // In television mode, the web handler shows the link as a QR image above its text instead
        // of starting a browser.
        shadowOf(help.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        idle(2000);
        help.webClicked(null);
        ViewGroup shown = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertNotNull(((ImageView) shown.getChildAt(0)).getDrawable());
        assertEquals("https://www.camerahelp.example/help-centre", ((TextView) shown.getChildAt(1)).getText().toString());
        // Null shows that the television path started no activity. The earlier intents were
        // already taken by getNextStartedActivity.
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    /** Changes each setting as its preference does, and notes the type it is stored as. */
    private void change(PreferenceGroup group, Activity settings, Map<String, Class<?>> stored) {
        // The loop walks the direct children by index and recurses into nested groups. The
        // continue skips the record at the end, because a group stores no value of its own.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                change((PreferenceGroup) p, settings, stored);
                continue;
            } else if (p instanceof TwoStatePreference) {
                ((TwoStatePreference) p).setChecked(!((TwoStatePreference) p).isChecked());
            } else if (p instanceof EditTextPreference) {
                ((EditTextPreference) p).setText("7");
            } else if (p instanceof ListPreference) {
                // The last entry value is chosen, or "4x6" when the list is still empty.
                CharSequence[] values = ((ListPreference) p).getEntryValues();
                ((ListPreference) p).setValue(values.length > 0 ? values[values.length - 1].toString() : "4x6");
            } else if (p instanceof SliderPreference) {
                ((SliderPreference) p).setValue(0.25f);
            } else if (p.getKey().equals("buttonColor")) {
                // The colour setting has no handled preference type, so its dialog is opened
                // through the listener and item 3 is picked.
                p.getOnPreferenceClickListener().onPreferenceClick(p);
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            } else {
                // Any preference left over is expected to launch a file chooser for a result. The
                // test checks its ".png" filter and returns a path as RESULT_OK.
                p.getOnPreferenceClickListener().onPreferenceClick(p);
                ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
                assertEquals(".png", chooser.intent.getStringArrayListExtra("filterFileExtension").get(0));
                shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("fileSelected", "/sdcard/logo.png"));
            }
            // If the preference stored nothing, get returns null and getClass throws, which fails
            // the test at that key.
            stored.put(p.getKey(), prefs.getAll().get(p.getKey()).getClass());
        }
    }

    private static PreferenceFragment screen(Activity settings) {
        // The settings activity places its preference fragment in the content view.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Intent next(Activity from, Class<?> target) throws Exception {
        // A one-element array lets the lambda hand back the intent. Intents for other targets are
        // taken and dropped while polling.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(target.getName()));
        return next[0];
    }

    private static void idle(long ms) throws Exception {
        // The time is rounded up to whole 10 ms steps: 25 ms gives steps at 0, 10 and 20, so 30 ms
        // in all. The real sleep lets background threads run while the looper clock advances.
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    private static void until(BooleanSupplier done) throws Exception {
        // The deadline is checked before each 10 ms step, and the wait fails with "timed out"
        // after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }
}
