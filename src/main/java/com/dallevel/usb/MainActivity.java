/*
 * Runs the photo-booth session screen over a PTP camera reached through PtpService, whose
 * callbacks arrive through the Camera.CameraListener methods. On-screen buttons, hardware keys,
 * remote-keyboard key codes and NFC mailto tags lead to handleEvent, which either restarts live
 * view or starts a countdown in TabletSessionFragment. onCapturedPictureReceived repairs, filters
 * and saves each returned picture, then asks for approval, schedules the next shot or calls
 * handleTemplate to render, save, mail, post and print the composite. currentState, isRunning,
 * captureInProgress and photoHasBeenApproved track the session stage and are written from both the
 * UI thread and worker threads. Kiosk mode guards back, home and leave-hint with a passcode.
 */
package com.dallevel.usb;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.n4no.webpencoder.webp.graphics.WebpBitmapEncoder;
import com.nanohttpd.SlideshowServer;
import com.octopepper.apprate.AppRate;
import com.dallevel.rest.PhotoSubmissionClient;
import com.dallevel.template.TemplateManager;
import com.dallevel.template.TemplateRenderer;
import com.dallevel.usb.ptp.Camera;
import com.dallevel.usb.ptp.NikonCamera;
import com.dallevel.usb.ptp.PtpCamera;
import com.dallevel.usb.ptp.PtpIpService;
import com.dallevel.usb.ptp.PtpService;
import com.dallevel.usb.ptp.model.LiveViewData;
import com.dallevel.usb.util.AnimatedGIFWriter;
import com.dallevel.usb.util.BillingService;
import com.dallevel.usb.util.BitmapUtils;
import com.dallevel.usb.util.ExternalStorage;
import com.dallevel.usb.util.FakeGreenScreen;
import com.dallevel.usb.util.PrintUtils;
import com.dallevel.usb.util.RemoteKeyboardService;
import com.dallevel.usb.util.SocialMediaUtils;
import com.dallevel.usb.util.UserPurchaseService;
import com.dallevel.usb.util.Version;
import com.dallevel.usb.view.CountdownImageView;
import com.dallevel.usb.view.CustomizableFloatingActionButton;
import com.dallevel.usb.view.ImmersiveAlertBuilder;
import com.dallevel.usb.view.ImmersiveProgressDialog;
import com.dallevel.usb.view.OnSwipeTouchListener;
import com.dallevel.usb.view.SessionActivity;
import com.dallevel.usb.view.SessionView;
import com.dallevel.usb.view.TabletSessionFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import twitter4j.auth.AccessToken;

/**
 * Implements Camera.CameraListener so PtpService delivers camera events here once
 * setCameraListener(this) has been called, and TwitterOAuthView.Listener for the sign-in result
 * that onSuccess stores in preferences.
 */
public class MainActivity extends SessionActivity implements Camera.CameraListener, TwitterOAuthView.Listener {

    private static final String CALLBACK_URL = "http://www.photobooth.example/callback";

    /**
     * Passed as the fourth argument to twitterView.start in onResume, next to CALLBACK_URL.
     */
    private static final boolean DUMMY_CALLBACK_URL = false;

    /**
     * Milliseconds between starting a hide animation and setting the view INVISIBLE in hide;
     * doKiosk waits the same time before showing the action buttons again, so the hide and the
     * re-show do not overlap.
     */
    private static final int ANIMATION_DURATION = 600;

    public static final byte NO_TAG = (byte) 0xFF;
    /**
     * handleTap uses TAG_UNKNOWN as the default when the intent carries no tag-type extra.
     */
    public static final byte TAG_UNKNOWN = (byte) 0x00;
    public static final byte MIFARE_ULTRALIGHT = (byte) 0x01;
    public static final byte NTAG203 = (byte) 0x02;
    public static final byte MIFARE_ULTRALIGHT_C = (byte) 0x03;
    public static final byte MIFARE_STD_1K = (byte) 0x04;
    public static final byte MIFARE_STD_4K = (byte) 0x05;
    public static final byte MIFARE_DESFIRE_EV1_2K = (byte) 0x06;
    public static final byte TYPE_2_TAG = (byte) 0x07;
    public static final byte MIFARE_PLUS_2K_CL2 = (byte) 0x08;
    public static final byte MIFARE_PLUS_4K_CL2 = (byte) 0x09;
    public static final byte MIFARE_MINI = (byte) 0x0A;
    public static final byte OTHER_TYPE4 = (byte) 0x0B;
    public static final byte MIFARE_DESFIRE_EV1_4K = (byte) 0x0C;
    public static final byte MIFARE_DESFIRE_EV1_8K = (byte) 0x0D;
    public static final byte MIFARE_DESFIRE = (byte) 0x0E;
    public static final byte TOPAZ_512 = (byte) 0x0F;
    public static final byte NTAG_210 = (byte) 0x10;
    public static final byte NTAG_212 = (byte) 0x11;
    public static final byte NTAG_213 = (byte) 0x12;
    public static final byte NTAG_215 = (byte) 0x13;
    public static final byte NTAG_216 = (byte) 0x14;

    /**
     * Ids for the managed dialogs built in onCreateDialog; DIALOG_NO_CAMERA is shown by
     * onNoCameraFound and dismissed in onCameraStarted.
     */
    private static final int DIALOG_PROGRESS = 1;
    private static final int DIALOG_NO_CAMERA = 2;
    /**
     * Key of the bundle extra that handleTap reads as the tag-type byte.
     */
    private static final String EXTRA_TAG_TYPE = "com.taptrack.roaring.extra.TAG_TYPE";

    /**
     * Session stages held in currentState and returned by getState as a decimal string.
     * handleKeyPress routes Space to okClick in the approval and review stages and to handleEvent
     * otherwise.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_COUNTDOWN_IN_PROGRESS = 1;
    private static final int STATE_APPROVE_PHOTO = 2;
    private static final int STATE_REVIEW_COMPLETED_TEMPLATE = 3;

    /**
     * Static, so it outlives a recreated activity within the process; it is also saved in
     * onSaveInstanceState and set from preferences only on the first onResume of the process.
     */
    public static boolean kioskEnabled;
    /**
     * Alias of this for the anonymous Runnables and listeners below, where this would be the inner
     * object.
     */
    private final MainActivity activity = this;
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread even when posted from a worker.
     */
    private final Handler handler = new Handler();
    TwitterOAuthView twitterView;
    /**
     * Camera-side handle of the last captured object; noClick deletes that object from the camera
     * when a photo is rejected.
     */
    private int objectHandle;
    private SlideshowServer slideshowServer;
    private Camera camera;
    private SharedPreferences prefs;
    private boolean isLarge = true;
    /**
     * handleEvent reads this to choose its branch: false means the next trigger returns to live
     * view and READY, true means it starts a countdown. handleEvent clears it when a shot starts
     * and handleTemplate clears it after a composite, so the trigger after a finished session
     * resumes live view instead of shooting.
     */
    private boolean isRunning = true;
    /**
     * While true every trigger path returns without action, and onLiveViewData forwards frames
     * even when autoStartLiveView is off. Set when handleEvent starts a countdown; cleared by
     * cancelClick, handleTemplate and reconnect.
     */
    private boolean captureInProgress = false;
    /**
     * Set by cancelClick and cleared when handleEvent starts the next countdown; while set, a
     * picture that still arrives from the camera is dropped in onCapturedPictureReceived and live
     * view is switched back on.
     */
    private boolean hasBeenCancelled = false;
    /**
     * Marks a shot started by capture() or by Space from handleKeyPress; onKeyUp clears it for
     * every hardware key. Only when it is true and autoApprove is off does
     * onCapturedPictureReceived stop for ok/no approval.
     */
    private boolean startedWithClick = false;
    /**
     * Lowercased name of the last saved photo, later replaced by the composite name in
     * handleTemplate. getFilename, getFilesToShare and both savePhoto methods build their path
     * from this field.
     */
    private String filename;
    /**
     * EXIF orientation of the last captured picture; handleTemplate copies it for the composite
     * only when photoLayoutIndex is 0.
     */
    private int lastOrientation = 0;
    /**
     * Progress dialog opened by foundIpCamera while connecting over the network and hidden in
     * onCameraStarted.
     */
    private ProgressDialog ptpIpDialog = null;
    private TextView startText;
    /**
     * Fully qualified class name of a GPUImageFilter subclass, read from the imageFilter
     * preference in each onResume. A null or empty value means no filter; otherwise applyFilter
     * and handleChooseTemplate create the class by reflection, so it needs a public no-argument
     * constructor.
     */
    private String imageFilterClass;

    private FloatingActionButton reconnectButton;
    private FloatingActionButton kioskButton;
    private PtpService ptp;
    private CallbackManager callbackManager;
    ShareDialog shareDialog;
    BillingService billingService;

    /**
     * Copied from the kioskModeDefault preference only on the first onResume of the process.
     */
    boolean kioskModeDefault = false;

    /**
     * Static flag set at the end of the first onResume, so the kiosk default is applied once per
     * process and not on every return to this screen.
     */
    private static boolean initializationComplete;

    /**
     * Replaced by a new thread on each startScreensaverTimer call and stopped by
     * stopScreensaverTimer.
     */
    private LiveViewKeepalive keepaliveThread;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Static, so one remote keyboard service exists per process; a recreated activity only makes
     * itself the listener in onResume.
     */
    private static RemoteKeyboardService remoteKeyboard;

    View.OnClickListener ocListener;

    private FloatingActionButton templateButton;
    private FloatingActionButton okButton;
    private FloatingActionButton noButton;
    private FrameLayout mainFrameLayout;
    private LinearLayout photoButtonLayout;
    private LinearLayout leftSideLayout;
    private AppSettings settings;

    private FloatingActionButton printButton;
    private FloatingActionButton emailButton;
    private FloatingActionButton twitterButton;
    private FloatingActionButton smsButton;

    private FloatingActionButton cancelButton;
    private FloatingActionButton cameraButton;
    private FloatingActionButton videoButton;

    private FloatingActionButton facebookButton;
    private FloatingActionButton instagramButton;
    private FloatingActionButton qrButton;

    private FloatingActionButton galleryButton;
    private FloatingActionButton settingsButton;
    private GPUImage gpuImage;
    private GPUImageFilter filter;
    private TabletSessionFragment sessionFrag;

    /**
     * Posted by onCapturedPictureReceived after autoApproveDelay seconds when the template still
     * needs photos, and removed by cancelClick. A NikonCamera has live view switched off and on
     * before the next countdown; with stopLiveViewForPhoto set live view is switched back on,
     * since it may have been stopped for the shot.
     */
    private Runnable takeNextPhoto = new Runnable() {
        @Override
        public void run() {
            if (getCamera() instanceof NikonCamera) {
                getCamera().setLiveView(false);
                getCamera().setLiveView(true);
            }
            if (getCamera() != null && prefs.getBoolean("stopLiveViewForPhoto", false)) {
                getCamera().setLiveView(true);
            }
            sessionFrag.takeNextPhoto();
        }
    };

    /**
     * Gate for the informational toasts; the showInfo preference defaults to true.
     */
    public boolean toast(){
        return prefs.getBoolean("showInfo", true);
    }

    /**
     * A new Animation is loaded on each call, so views animating at the same time do not share one
     * instance.
     */
    private Animation showAnimation(){
        return AnimationUtils.loadAnimation(MainActivity.this, R.anim.show);
    }

    private Animation hideAnimation(){
        return AnimationUtils.loadAnimation(MainActivity.this, R.anim.hide);
    }



    /**
     * Entry point for an address read from an NFC tag or sent by the remote keyboard, from any
     * thread: the session is driven on the UI thread. With "hideUi" set, the booth runs without
     * on-screen buttons. The address is held until handleTemplate sends the finished files to it.
     */
    public void handleEmail(String emailAddress){
        // showUi stays false until a touch on the live view (otListener) or a correct kiosk
        // passcode sets it back.
        if (prefs.getBoolean("hideUi", false)) {
            showUi = false;
        }
        // Stored before the event is posted so handleTemplate finds it when the session ends; it
        // is written here from the calling thread and read and cleared on the UI thread.
        this.emailAddress = emailAddress;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleEvent();
            }
        });
    }

    /**
     * Reads the NFC extras of an intent passed on by onNewIntent. Only the first NDEF message is
     * looked at, and the first record whose decoded URI contains "mailto" starts a session through
     * handleEmail; later records are ignored. Null extras, no message or no matching record leave
     * the session untouched.
     */
    public void handleTap(Bundle extras){
        if (extras != null) {
            byte[] tagId = extras.getByteArray(NfcAdapter.EXTRA_ID);
            byte tagType = extras.getByte(EXTRA_TAG_TYPE, TAG_UNKNOWN);
            Parcelable[] ndefMsgs = extras.getParcelableArray(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage tagNdef = null;
            if (ndefMsgs != null && (ndefMsgs.length > 0)) {
                tagNdef = (NdefMessage) ndefMsgs[0];
            }

            String emailAddress = null;

            if (tagNdef != null && tagNdef.getRecords().length > 0) {
                NdefRecord[] records = tagNdef.getRecords();
                for (NdefRecord record : records) {
                    String url = getUrlFromNdef(record);
                    if (url != null && url.indexOf("mailto") >= 0) {
                        // replaceAll removes every "mailto:" in the string, so a record decoded as
                        // mailto:X yields X.
                        emailAddress = url.replaceAll("mailto:", "");
                        this.handleEmail(emailAddress);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Treats the first payload byte as a URI-record prefix code and the rest as text in the
     * platform default charset. Codes 1 to 4 and 6 are expanded; any other code, including 0 and
     * 5, gives null, as does a payload of one byte or less. The record type is not checked, so any
     * record whose first byte matches is read this way. Example: payload 0x06 followed by the
     * bytes of X returns "mailto:X".
     */
    private String getUrlFromNdef(NdefRecord ndef){
        byte[] payload = ndef.getPayload();
        if (payload.length > 1) {
            byte type = payload[0];
            if (type == 0x01) {
                //url has "www."
                return "http://www." + new String(Arrays.copyOfRange(payload, 1, payload.length));
            } else if (type == 0x02) {
                //url has "www." with https
                return "https://www." + new String(Arrays.copyOfRange(payload, 1, payload.length));
            } else if (type == 0x03) {
                //"http://" in the place of type code
                return "http://" + new String(Arrays.copyOfRange(payload, 1, payload.length));
            } else if (type == 0x04) {
                //"https://" in the place of type code
                return "https://" + new String(Arrays.copyOfRange(payload, 1, payload.length));
            } else if (type == 0x06) {
                //"mailto:" in the place of type code
                return  "mailto:" + new String(Arrays.copyOfRange(payload, 1, payload.length));
            }
        }
        return null;
    }

    /**
     * Handles key codes from outside the view hierarchy, possibly on another thread, so every
     * branch posts its work to the UI thread. Any non-zero code hides the UI when hideUi is set.
     * captureInProgress is checked inside the posted Runnable, at the moment it runs. Codes other
     * than the four handled do nothing beyond the hideUi step.
     */
    public void handleKeyPress(final int keyType){
        if (keyType != 0 && prefs.getBoolean("hideUi", false)) {
            showUi = false;
        }
        if (keyType == 32) {  //Space
            // Set before posting so the shot about to start counts as a click and may stop for
            // manual approval.
            startedWithClick = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!captureInProgress) {
                        if (currentState == STATE_APPROVE_PHOTO || currentState == STATE_REVIEW_COMPLETED_TEMPLATE) {
                            okClick(null);
                        } else {
                            hidePhotoButtons();
                            if (!isRunning) {
                                if (toast()) {
                                    Toast.makeText(activity, getString(R.string.resuming_preview), Toast.LENGTH_SHORT).show();
                                }
                            }
                            handleEvent();
                        }
                    }
                }
            });
        } else if (keyType == 100) {  //No
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noClick(null);
                }
            });
        } else if (keyType == 99) {  //Cancel
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelClick(null);
                }
            });
        } else if (keyType == 107) {  //Ok
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    okClick(null);
                }
            });
        }
    }

    /**
     * Decimal form of currentState, e.g. "2" while a single photo waits for ok or no.
     */
    public String getState(){
        return "" +currentState;
    }

    /**
     * In kiosk mode back opens the passcode prompt; otherwise the app shuts the camera down and
     * closes.
     */
    @Override
    public void onBackPressed(){
        if (kioskEnabled) {
            promptForPasscode();
        } else {
            exitApp();
        }
    }

    /**
     * The camera listener is cleared before shutdown so no callback arrives while the activity
     * finishes. finishAffinity closes every activity of this task below this one as well, and
     * moveTaskToBack sends the task to the background.
     */
    public void exitApp(){
        if (ptp != null) {
            ptp.setCameraListener(null);
            ptp.shutdown();
        }
        billingService.disconnect();
        finishAffinity();
        this.finish();
        this.moveTaskToBack(true);
    }

    /**
     * When locked, asks for the passcode; when unlocked, enters kiosk mode only if some kioskPIN
     * value is stored, and otherwise tells the user (subject to toast()) that no passcode is set.
     */
    public void kioskClick(View view){
        if (kioskEnabled) {
            promptForPasscode();
        } else if (prefs.getString("kioskPIN", null) != null) {
            doKiosk();
        } else {
            if (toast()) {
                String msg = getString(R.string.passcodeNotConfigured);
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides all action buttons, then shows them again after ANIMATION_DURATION; because
     * kioskEnabled is already true by then, showActionButtons keeps reconnect and settings hidden
     * and shows the other buttons only as their kiosk preferences allow.
     */
    private void doKiosk(){
        Drawable icon = getResources().getDrawable(R.drawable.padlock_closed);
        kioskButton.setImageDrawable(icon);
        kioskEnabled = true;
        hideActionButtons();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showActionButtons();
            }
        }, ANIMATION_DURATION);
        startImmersive();
    }

    /**
     * A correct passcode leaves kiosk mode, restores showUi, opens the padlock icon and shows the
     * full set of action buttons; a wrong one opens a new prompt straight away, and Cancel closes
     * the prompt with kiosk mode still on.
     */
    public void promptForPasscode(){
        AlertDialog.Builder alert = new ImmersiveAlertBuilder(this);

        alert.setTitle(R.string.appIsLocked);
        alert.setMessage(R.string.enterPasscodeToDisableKiosk);

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        // Number input shown as a masked password.
        input.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        input.setHint("Password");
        input.setOnFocusChangeListener(focusChangeListener);
        alert.setView(input);

                alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();

                        if (value.equals(prefs.getString("kioskPIN", ""))) {
                            kioskEnabled = false;
                            showUi = true;
                            Drawable icon = getResources().getDrawable(R.drawable.padlock_open);
                            kioskButton.setImageDrawable(icon);
                            showActionButtons();
                            hidePhotoButtons();
                        } else {
                            promptForPasscode();
                        }
                    }
                });

                alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

        alert.show();
    }

    /**
     * True when an active network exists and is connected or connecting; no active network gives
     * false. handleTemplate checks it before auto-posting and printing.
     */
    @Override
    public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Clears startedWithClick first, so shots triggered from the keyboard or hardware keys follow
     * the auto-approve path. When the ok button is visible the key approves; otherwise it resumes
     * live view or starts a countdown through handleEvent. The trigger keys are consumed so the
     * system does not also act on them, e.g. change the volume.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        startedWithClick = false;
        stopScreensaverTimer();

        // space, volume up, camera and enter keys act as the shutter / approve trigger
        if (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (!captureInProgress) {
                if (okButton.getVisibility() == View.VISIBLE) {
                    okClick(null);
                } else {
                    hidePhotoButtons();
                    if (!isRunning) {
                        if (toast()) {
                            Toast.makeText(activity, getString(R.string.resuming_preview), Toast.LENGTH_SHORT).show();
                        }
                    }

                    this.handleEvent();
                }
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Volume-up is consumed on key down so the system volume never changes; the shot itself is
     * taken in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }

        // A back press with no repeat goes to onBackPressed: the kiosk passcode, or exit.
        if ((Integer.parseInt(Build.VERSION.SDK) > 5)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            Log.d("CDA", "onKeyDown Called");
            // onBackPressed decides between the passcode prompt and exitApp.
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens live view when it is closed and tells the fragment through onLiveViewStarted; when it
     * is already open on a NikonCamera it is switched off and on again instead. The fragment is
     * asked to restart its live display in every case, even with no camera, so sessionFrag must
     * already be set.
     */
    public void startLiveView(){
        if (getCamera() != null) {
            isRunning = true;
            if (!getCamera().isLiveViewOpen()) {
                getCamera().setLiveView(true);
                onLiveViewStarted();
            } else if (getCamera() instanceof NikonCamera) {
                getCamera().setLiveView(false);
                getCamera().setLiveView(true);
            }
        }
        sessionFrag.restartLiveView();
    }

    /**
     * Needs a connected camera; getCamera() is null before onCameraStarted and after
     * onCameraStopped.
     */
    public void stopLiveView(){
        isRunning = false;
        getCamera().setLiveView(false);
    }

    /**
     * The running screensaver countdown thread, if any; replaced on each startScreensaverTimer
     * call.
     */
    private StartScreensaverThread startScreensaverThread;

    /**
     * Each call starts a fresh keepalive thread and restarts the screensaver countdown from the
     * full sleepTime, so calling it after user activity postpones the screensaver. With the
     * screensaver disabled only the keepalive runs.
     */
    public void startScreensaverTimer(){
        if (keepaliveThread != null) {
            keepaliveThread.stopThread();
        }
        keepaliveThread = new LiveViewKeepalive(this);
        keepaliveThread.start();

        if (startScreensaverThread != null) {
            startScreensaverThread.stopThread();
        }

        if (screensaverEnabled) {
            startScreensaverThread = new StartScreensaverThread(sleepTime, this);
            startScreensaverThread.start();
        }
    }

    /**
     * Stops both threads; called on every key up and from onPause and onStop.
     */
    public void stopScreensaverTimer(){
        if (startScreensaverThread != null) {
            startScreensaverThread.stopThread();
        }
        if (keepaliveThread != null){
            keepaliveThread.stopThread();
        }
    }

    /**
     * Central trigger. It re-registers this activity as camera listener, then does nothing unless
     * a camera session is open and no capture is running. With isRunning false it shows the
     * shutter button matching the template type, restarts the timers, clears the last image,
     * starts live view and enters READY. With isRunning true it starts the fragment's countdown,
     * hides the action buttons, shows cancel and enters COUNTDOWN.
     */
    public void handleEvent(){
        ptp.setCameraListener(MainActivity.this);
        if (camera != null && camera.isSessionOpen() && !captureInProgress) {
            logEvent("TAKE_PHOTO");
            // Reset so that okClick on the coming picture takes its approve branch, not the
            // end-of-review branch.
            photoHasBeenApproved = false;

                sessionFrag.getLiveView().setApproved(photoHasBeenApproved);

            // isRunning will be false on first click, so don't take a photo if this is the first click (used to display the liveview)
            if (!isRunning) {
                if (showUi) {
                    if (sessionFrag.getLiveView().getTemplate().getIsVideo()) {
                        show(videoButton, mainFrameLayout);
                    } else {
                        show(cameraButton, mainFrameLayout);
                        show(startText, mainFrameLayout);
                    }
                }

                startScreensaverTimer();

                sessionFrag.getLiveView().clearImage();

                startLiveView();
                showActionButtons();
                hidePhotoButtons();
                currentState = STATE_READY;
            } else {
                // Set together before the countdown so further triggers are ignored, a late
                // picture from an earlier cancel is no longer dropped, and the next handleEvent
                // returns to live view.
                captureInProgress = true;
                hasBeenCancelled = false;
                isRunning = false;

                sessionFrag.onTakePictureClicked(null);
                hideActionButtons();

                if (showUi) {
                    show(cancelButton, mainFrameLayout);
                }

                currentState = STATE_COUNTDOWN_IN_PROGRESS;
            }
        }
    }

    /**
     * screensaverStarting marks this as an in-app navigation, so onUserLeaveHint does not raise
     * the kiosk passcode prompt; onStart applies the chosen template via handleChooseTemplate on
     * return.
     */
    public void chooseTemplate(View view){
        screensaverStarting = true;
        startActivity(new Intent(this, TemplateSelectActivity.class));
    }





    public void updateTemplateIcon(){
        Drawable icon;
        icon = getResources().getDrawable(R.drawable.template);
    }

    /**
     * Marks the shot as click-started so it can stop for manual approval, then runs the common
     * trigger.
     */
    public void capture(View view){
        startedWithClick = true;
        this.handleEvent();
    }

    /**
     * Video capture is handled entirely by the fragment; currentState and the capture flags are
     * not changed here.
     */
    public void captureVideo(View view){
        hideActionButtons();
        sessionFrag.takeVideo(view);
    }

    /**
     * The progress dialog is posted to the UI thread and skipped if the activity is finishing,
     * while connect runs on the calling thread; onCameraStarted hides the dialog once the camera
     * answers.
     */
    public void foundIpCamera(String cameraAddress){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    ptpIpDialog = ProgressDialog.show(activity, getString(R.string.dialog_connect_camera_title), getString(R.string.dialog_connect_camera_body) + cameraAddress);
                }
            }
        });

        ptp.connect(cameraAddress, MainActivity.this);
    }

    /**
     * The UI is reset at once on the calling thread, while a background thread stops live view,
     * shuts the current camera down (cast to PtpCamera), waits 100 ms, starts a network camera
     * lookup and reinitializes PtpService with the activity's current intent. The action buttons
     * are shown again 500 ms after that thread has finished its calls.
     */
    public void reconnect(View view){
        Toast.makeText(activity, getString(R.string.reconnect), Toast.LENGTH_SHORT).show();
        new Thread(){

            @Override
            public void run(){
                if (camera != null) {
                    camera.setLiveView(false);
                    ((PtpCamera) camera).shutdown();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
                PtpIpService.lookupCompatibleDevice(activity);
                ptp.setCameraListener(activity);
                ptp.initialize(activity, getIntent());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showActionButtons();
                    }
                }, 500L);
            }
        }.start();

        hidePhotoButtons();
        showActionButtons();
        captureInProgress = false;
        isRunning = true;
    }

    /**
     * The share buttons are removed from photoButtonLayout once their hide animation ends, so the
     * layout no longer reserves space for them and showPhotoButtons adds back only those whose
     * conditions hold. The cancel button is hidden but not removed, so the parent passed with it
     * is not used.
     */
    public void hidePhotoButtons(){
        hide(noButton, mainFrameLayout);
        hide(okButton, mainFrameLayout);
        hide(facebookButton, photoButtonLayout, true);
        hide(printButton, photoButtonLayout, true);
        hide(twitterButton, photoButtonLayout, true);
        hide(emailButton, photoButtonLayout, true);
        hide(instagramButton, photoButtonLayout, true);
        hide(qrButton, photoButtonLayout, true);
        hide(smsButton, photoButtonLayout, true);

        hide(cancelButton, photoButtonLayout);
    }

    /**
     * With autoRestartLiveView on, nothing is shown, since handleTemplate restarts live view on a
     * timer. Otherwise each share button appears when kiosk mode is off or its kiosk preference
     * allows it, plus its own requirement: print needs printerUrl, email needs emailUser or
     * usePhotosEmail, the photo-app button needs that app installed, SMS needs telephony or the
     * pro version. showUi false suppresses every one of them.
     */
    public void showPhotoButtons(){
        startImmersive();
        if (!prefs.getBoolean("autoRestartLiveView", false)) {
            if (!kioskEnabled || prefs.getBoolean("kioskFacebook", true)) {
                if (showUi) {
                    show(facebookButton, photoButtonLayout, true);
                }
            }

            if ((!kioskEnabled || prefs.getBoolean("kioskPrint", true)) && prefs.contains("printerUrl")) {
                if (showUi) {
                    show(printButton, photoButtonLayout, true);
                }
            }

            if (!kioskEnabled || prefs.getBoolean("kioskTwitter", true)) {
                if (showUi) {
                    show(twitterButton, photoButtonLayout, true);
                }
            }

            if ((!kioskEnabled || prefs.getBoolean("kioskEmail", true)) && (prefs.contains("emailUser") || prefs.getBoolean("usePhotosEmail", true))) {
                if (showUi) {
                    show(emailButton, photoButtonLayout, true);
                }
            }

            if ((!kioskEnabled || prefs.getBoolean("kioskInstagram", true)) && getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null) {
                if (showUi) {
                    show(instagramButton, photoButtonLayout, true);
                }
            }

            if (!kioskEnabled || prefs.getBoolean("kioskQr", true)) {
                if (showUi) {
                    show(qrButton, photoButtonLayout, true);
                }
            }

            if ((!kioskEnabled || prefs.getBoolean("kioskSms", true)) && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || Version.isPro(activity))) {
                if (showUi) {
                    show(smsButton, photoButtonLayout, true);
                }
            }

            hide(noButton, mainFrameLayout);
            hide(cancelButton, mainFrameLayout);
            // The ok button is focused so that Enter or a remote's select key lands on it; showing
            // it is left to the caller.
            okButton.setFocusable(true);
            okButton.setFocusableInTouchMode(true);
            okButton.requestFocus();

            updateButtonColors();
        }
    }

    /**
     * Snapshot of the direct children, used only for the membership checks in show and hide.
     */
    private Set<View> getChildren(ViewGroup viewGroup){
        Set<View> children = new HashSet<View>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            children.add(viewGroup.getChildAt(i));
        }
        return children;
    }

    public void show(final View view, final ViewGroup parent){
        show(view, parent, false);
    }

    /**
     * With addToParent the view is added to parent unless it is already a direct child. The show
     * animation runs only when the view was INVISIBLE; a GONE view stays GONE but is still
     * enabled. Parent and view are brought to the front so the button draws above the live view. A
     * null view is ignored.
     */
    public void show(final View view, final ViewGroup parent, boolean addToParent){
        if (view != null) {
            if (addToParent) {
                if (parent != null) {
                    if (!getChildren(parent).contains(view)) {
                        parent.addView(view);
                    }
                }
            }
            view.setEnabled(true);
            view.setClickable(true);
            if (view.getVisibility() == View.INVISIBLE) {
                view.setVisibility(View.VISIBLE);
                view.startAnimation(showAnimation());
            }

            if (parent != null) {
                parent.bringToFront();
            }

            view.bringToFront();
        }
    }

    public void hide(final View view, final ViewGroup parent){
        hide(view, parent, false);
    }

    /**
     * The view is disabled at once, so it cannot be clicked during the fade, and set INVISIBLE
     * ANIMATION_DURATION later; with remove it is then also taken out of parent. Only a VISIBLE
     * view animates; an already hidden view is just disabled.
     */
    public void hide(final View view, final ViewGroup parent, final boolean remove){
        if (view != null) {
            view.setEnabled(false);
            view.setClickable(false);
            if (view.getVisibility() == View.VISIBLE) {
                view.startAnimation(hideAnimation());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.INVISIBLE);
                        if (remove) {
                            if (parent != null) {
                                if (getChildren(parent).contains(view)) {
                                    parent.removeView(view);
                                }
                            }
                        }
                    }
                }, ANIMATION_DURATION);
            }
        }
    }

    /**
     * Reconnect and settings appear only outside kiosk mode; template and gallery follow their
     * kiosk preferences; the kiosk button follows the kioskMode preference alone, even when showUi
     * is false. The shutter shown is the video or photo one to match the template, and it takes
     * focus so a remote's select key triggers it.
     */
    public void showActionButtons(){
        startImmersive();
        if (showUi && !kioskEnabled) {
            show(reconnectButton, leftSideLayout);
        }

        if (!kioskEnabled) {
            if (showUi) {
                show(settingsButton, leftSideLayout);
            }
        }

        if (!kioskEnabled || prefs.getBoolean("kioskTemplate", true)) {
            if (showUi) {
                show(templateButton, leftSideLayout);
            }
        }

        if ((!kioskEnabled || prefs.getBoolean("kioskGallery", true))) {
            if (showUi) {
                show(galleryButton, leftSideLayout);
            }
        }

        if (prefs.getBoolean("kioskMode", false)) {
            show(kioskButton, mainFrameLayout);
        } else {
            hide(kioskButton, mainFrameLayout);
        }



        hide(cancelButton, mainFrameLayout);

        if (currentTemplateIsVideo()) {
            if (showUi) {
                hide(cameraButton, mainFrameLayout);
                hide(startText, mainFrameLayout);
                show(videoButton, mainFrameLayout);

                if (videoButton != null) {
                    videoButton.setFocusable(true);
                    videoButton.setFocusableInTouchMode(true);
                    videoButton.requestFocus();
                }
            }
        } else {
            if (showUi) {
                hide(videoButton, mainFrameLayout);
                show(cameraButton, mainFrameLayout);
                show(startText, mainFrameLayout);

                if (cameraButton != null) {
                    cameraButton.setFocusable(true);
                    cameraButton.setFocusableInTouchMode(true);
                    cameraButton.requestFocus();
                }
            }
        }

        updateButtonColors();
    }

    /**
     * Null-safe: false while the fragment, its live view or its template is not yet available.
     */
    public boolean currentTemplateIsVideo(){
        if (sessionFrag != null && sessionFrag.getLiveView() != null &&
                sessionFrag.getLiveView().getTemplate() != null) {
            return sessionFrag.getLiveView().getTemplate().getIsVideo();
        }
        return false;
    }

    /**
     * Hides every action button including cancel; the share buttons are handled by
     * hidePhotoButtons.
     */
    public void hideActionButtons(){
        hide(templateButton, leftSideLayout);
        hide(reconnectButton, leftSideLayout);

        hide(galleryButton, leftSideLayout);
        hide(settingsButton, leftSideLayout);

        hide(cameraButton, mainFrameLayout);
        hide(startText, mainFrameLayout);
        hide(videoButton, mainFrameLayout);

        hide(kioskButton, mainFrameLayout);

        hide(cancelButton, mainFrameLayout);
    }

    public void about(View view){
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void settings(View view){
        startActivity(new Intent(this, SettingsActivity2.class));
    }

    /**
     * Marked as in-app navigation like chooseTemplate, so kiosk mode does not ask for the
     * passcode.
     */
    public void gallery(View view){
        screensaverStarting = true;
        startActivity(new Intent(this, ImagePagerActivity.class));
    }

    /**
     * Cancels the countdown, drops a pending automatic next shot and marks the session cancelled
     * so a picture still in flight is discarded. After a countdown handleEvent has left isRunning
     * false, so the call here takes its return-to-live-view branch.
     */
    public void cancelClick(View view){
        sessionFrag.cancel();
        handler.removeCallbacks(takeNextPhoto);

        captureInProgress = false;
        hasBeenCancelled = true;
        this.handleEvent();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sessionFrag.getLiveView().clearImage();
            }
        }, 100);
    }

    /**
     * Background replacer for captured pictures, built by handleChooseTemplate or by the onResume
     * worker; onCapturedPictureReceived uses it only when the fragment is in chroma-key mode and
     * setup has finished.
     */
    private FakeGreenScreen chromaKey;
    /**
     * Written on the UI thread and also from the worker threads in handleTemplate and
     * onCapturedPictureReceived.
     */
    private int currentState;

    /**
     * Two roles chosen by photoHasBeenApproved. When true (set by handleTemplate) it ends the
     * review: a pending auto-restart is removed, approval cleared, share buttons hidden, and
     * isRunning set false so handleEvent returns to live view. When false it approves the last
     * photo: with as many files as the template needs it finishes via handleTemplate; a template
     * needing no photos goes straight to review; otherwise the next countdown starts. Example:
     * needing 3 images with 1 file taken, another photo is taken; with 3 files, the template is
     * finished.
     */
    public void okClick(View view){
        if (photoHasBeenApproved) {
            handler.removeCallbacks(restartLiveView);

            sessionFrag.getLiveView().setApproved(false);

            photoHasBeenApproved = false;
            hidePhotoButtons();

            isRunning = false;
            this.handleEvent();

            sessionFrag.getLiveView().clearImage();

        } else {

                if (sessionFrag.getLiveView().getNumImages() <= sessionFrag.getLiveView().getFilenames().size()) {
                    handleTemplate();
                } else {
                    if ((sessionFrag.getLiveView().getTemplate().getNumPhotos() == 0)) {
                        showPhotoButtons();
                        currentState = STATE_REVIEW_COMPLETED_TEMPLATE;
                    } else {
                        hide(noButton, mainFrameLayout);
                        hide(okButton, mainFrameLayout);
                        if (getCamera() instanceof NikonCamera) {
                            getCamera().setLiveView(false);
                            getCamera().setLiveView(true);
                        }
                        if (prefs.getBoolean("stopLiveViewForPhoto", false)) {
                            getCamera().setLiveView(true);
                        }

                        sessionFrag.takeNextPhoto();

                        currentState = STATE_COUNTDOWN_IN_PROGRESS;
                    }
                }
        }
    }

    /**
     * Starts on the UI thread with a blocking progress dialog and the session flags set to
     * finished, then does the slow work on a worker thread: naming, rendering and saving the
     * composite, posting the result to the UI, writing the animation, removing single photos,
     * auto-posting, printing and scheduling the automatic restart.
     */
    private void handleTemplate(){
        sessionFrag.hideDialog();
        final ProgressDialog dialog = ImmersiveProgressDialog.show(this, getString(R.string.populatingTemplate), getString(R.string.pleaseWaitWhileTemplateFinalized));
        photoHasBeenApproved = true;
        captureInProgress = false;
        isRunning = false;

        startScreensaverTimer();

        final MainActivity self = this;

        new Thread() {
            @Override
            public void run() {
                try {
                    // Copy of the fragment's file list, so the render is not affected by later
                    // changes to that list.
                    List<String> files = new ArrayList<String>();
                    files.addAll(self.sessionFrag.getLiveView().getFilenames());
                    // build the output name from the individual photo names, newest first
                    StringBuilder sDates = new StringBuilder("");
                    // The name joins the photo file stems newest first: for ".../a1.jpg" then
                    // ".../a2.jpg" it is "a2_a1". A path with no slash after its first character
                    // or no dot contributes "unknown".
                    List<String> sortedFiles = new ArrayList<String>();
                    sortedFiles.addAll(self.sessionFrag.getLiveView().getFilenames());
                    Collections.reverse(sortedFiles);
                    for (String sDate : sortedFiles) {
                        if (sDates.length() > 0) {
                            sDates.append("_");
                        }
                        if (sDate.lastIndexOf("/") > 0 && sDate.indexOf('.') > 0) {
                            sDates.append(sDate.substring(sDate.lastIndexOf("/") + 1, sDate.lastIndexOf('.')));
                        } else {
                            sDates.append("unknown");
                        }
                    }

                    int photoLayoutIndex = 0;

                    try {
                        // The preference is stored as a string; a missing or non-numeric value
                        // leaves the layout index at 0.
                        photoLayoutIndex = Integer.parseInt(prefs.getString("photoLayoutIndex", "0"));
                    } catch (Exception ex) {
                    }

                    String fn = sDates.toString() + ".jpg";

                    // A single photo with a layout gets "_complete" added so the composite does
                    // not overwrite the photo of the same stem; layout 0 reuses the last photo's
                    // name, and no composite file is written in that case.
                    if (files.size() == 1 && photoLayoutIndex > 0) {
                        fn = sDates.toString() + "_complete.jpg";
                    } else if (photoLayoutIndex == 0) {
                        fn = filename;
                    }

                    fn = fn.toLowerCase();
                    // From here filename names the composite, so getFilename, sharing, posting and
                    // printing use the composite file rather than the last photo.
                    filename = fn;

                    sessionFrag.getLiveView().setApproved(photoHasBeenApproved);

                    // A template without its own logo takes the image chosen in the filePicker
                    // preference; a decode failure is only logged.
                    if (self.sessionFrag.getLiveView().getTemplate().getLogoImage() == null) {
                        String filePickerPath = prefs.getString("filePicker", null);
                        if (filePickerPath != null) {
                            try {
                                self.sessionFrag.getLiveView().getTemplate().setLogoImage(BitmapFactory.decodeFile(filePickerPath));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // The renderer may return null; a null composite skips saving, on-screen
                    // display, posting and printing.
                    final Bitmap composite = TemplateRenderer.renderTemplate(self.sessionFrag.getLiveView().getTemplate(), files, self);

                    int orientation = 0;

                    if (photoLayoutIndex == 0) {
                        orientation = lastOrientation;
                    }

                    // The composite is saved only for a non-zero layout, a template that takes
                    // photos and a rendered bitmap; orientation is 0 on this path and is written
                    // into the EXIF tag.
                    if (photoLayoutIndex != 0 && self.sessionFrag.getLiveView().getTemplate().getNumPhotos() > 0 && composite != null) {
                        savePhoto(composite, fn, orientation);
                    }
                    final int layoutIndex = photoLayoutIndex;
                    // The UI thread's own copy: this thread clears files once the session is done.
                    final List<String> sessionFiles = new ArrayList<String>(files);
                    // Runs on the UI thread: shows the composite and the optional endText toast,
                    // then hands the collected address, the photo paths and the composite name to
                    // captureEmail and clears the address so the next session does not reuse it.
                    // Sharing buttons replace the action buttons.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (composite != null && layoutIndex != 0) {
                                sessionFrag.getLiveView().setCompletedImage(composite);

                                String endText = prefs.getString("endText", null);

                                if (endText != null && !"".equals(endText)) {
                                    Toast.makeText(self, endText, Toast.LENGTH_LONG).show();
                                }
                            }
                            if (emailAddress != null) {
                                sessionFiles.add(filename);
                                SocialMediaUtils.captureEmail(emailAddress, sessionFiles, prefs, self);
                                emailAddress = null;
                            }
                            showPhotoButtons();
                            hideActionButtons();
                        }
                    });

                    // Both this Runnable and the handler post above go through the main thread's
                    // queue, so the dialog is dismissed after the result has been put on screen.
                    self.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            startImmersive();
                        }
                    });
                    /*
                     * GIF CREATOR CODE
                     */
                    if (prefs.getBoolean("createGifs", false)) {
                    // gifFormat selects an animated WebP (default) or an animated GIF
                        String gifFormat = prefs.getString("gifFormat", "webp");
                        // Writes an animated image next to the photos when createGifs is on. The
                        // path swaps every "jpg" in the name for the format, e.g. "a2_a1.jpg"
                        // becomes "a2_a1.webp". Frames come from the fragment's photo list and are
                        // written before the removeIndividualPhotos step below can delete those
                        // files. Any failure is only logged and does not affect the composite.
                        try {
                            String path = getAlbumStorageDir(prefs.getString("albumName", "SLR Booth"), prefs, self).getAbsolutePath() + File.separator + fn.replaceAll("jpg", gifFormat);
                            FileOutputStream out = new FileOutputStream(path);
                            WebpBitmapEncoder enc = null;
                            if ("webp".equals(gifFormat)) {
                                try {
                                    enc = new WebpBitmapEncoder(new File(path));
                                    enc.setLoops(0);
                                    // Each frame gets 750, the same value the GIF branch puts in
                                    // its durations array.
                                    enc.setDuration(750);

                                    for (String fileToConvert : sessionFrag.getLiveView().getFilenames()) {

                                        // WebP frames are decoded to fit 1920x1280 and GIF frames
                                        // to fit 600x400, keeping file size and memory down.
                                        Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(new File(fileToConvert), 1920, 1280, true, self);
                                        enc.writeFrame(bmp, 75); // the 75 here is the quality, 0-100
                                    }
                                } catch (IOException ex) {
                                    Log.e(TAG, "Encoder failed.", ex);
                                } finally {
                                    if (enc != null) {
                                        try {
                                            enc.close();
                                        } catch (IOException ioe) {
                                            Log.e(TAG, "Can not close encoder.", ioe);
                                        }
                                    }
                                    out.close();
                                }
                            } else {
                                AnimatedGIFWriter writer = new AnimatedGIFWriter(true);

                                Bitmap bmps[] = new Bitmap[sessionFrag.getLiveView().getFilenames().size()];
                                int[] durations = new int[bmps.length];
                                int i = 0;
                                for (String file : sessionFrag.getLiveView().getFilenames()) {

                                    Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(new File(file), 600, 400, true, self);
                                    bmps[i] = bmp;
                                    durations[i] = 750;
                                    i++;
                                }
                                writer.writeAnimatedGIF(bmps, durations, out);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    Object albumArtFilename = null;
                    if (files.size() > 0) {
                        albumArtFilename = files.get(files.size() - 1);
                    }

                    // Only with a layout, where a composite has been written, are the single
                    // photos deleted; the album folder is then rescanned so the media index drops
                    // them.
                    if (prefs.getBoolean("removeIndividualPhotos", false) && photoLayoutIndex > 0) {
                        // now that we've generated the completed template, we can remove the individual photos if desired in settings
                        for (String individualFile : sortedFiles) {
                            new File(individualFile).delete();
                        }
                        File af = getAlbumStorageDir(prefs.getString("albumName", "SLR Booth"), prefs, self);
                        MediaScannerConnection.scanFile(self, new String[]{af.getAbsolutePath()}, null, null);
                    }

                    // Clears only the local copy; the fragment's list keeps its names.
                    files.clear();

                    currentState = STATE_REVIEW_COMPLETED_TEMPLATE;

                    if (composite != null) {
                        // Automatic posting and printing need a composite and a network; posting
                        // also needs twitterEnabled and a stored token, printing needs
                        // printEnabled and a printer address, with printCopies defaulting to 1.
                        // Print errors are only logged.
                        if (isOnline()) {
                            if (prefs.getBoolean("twitterEnabled", false) && prefs.contains("twitter_token")) {
                                SocialMediaUtils.postImageToTwitter(getFilename(), prefs, prefs.getString("twitterHashtag", ""), self);
                            }

                            if (prefs.getBoolean("printEnabled", false) && (prefs.contains("printerUrl") || prefs.contains("printerFtpUrl"))) {
                                final int copies = getIntPref("printCopies", 1);

                                try {
                                    PrintUtils.printPhoto(new File(getFilename()), prefs, copies, self);
                                } catch (final Exception exnew) {
                                    exnew.printStackTrace();
                                }
                            }
                        }
                    }

                    // With autoRestartLiveView the approval buttons are hidden and restartLiveView
                    // runs after restartLiveViewDelay seconds (default 5, i.e. 5000 ms). Because
                    // photoHasBeenApproved is true it ends the review through okClick, which also
                    // removes this callback when the user presses ok first.
                    if (prefs.getBoolean("autoRestartLiveView", false)) {
                        self.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hide(okButton, mainFrameLayout);
                                hide(noButton, mainFrameLayout);
                            }
                        });
                        handler.postDelayed(restartLiveView, getIntPref("restartLiveViewDelay", 5) * 1000);
                    }

                    if (albumArtFilename != null && albumArtFilename instanceof Bitmap && photoLayoutIndex != 0 && composite != albumArtFilename) {
                        ((Bitmap) albumArtFilename).recycle();
                    }

                } finally {

                }

            }
        }.start();
    }

    /**
     * Preferences are stored as strings, so the value is parsed here; a non-numeric value returns
     * the default. Example: "3" gives 3, "x" gives defaultValue. A key stored with a non-string
     * type makes getString throw ClassCastException.
     */
    private int getIntPref(String name, int defaultValue){
        String prefValue = prefs.getString(name, "" + defaultValue);
        if (prefValue != null) {
            try {
                defaultValue = Integer.parseInt(prefValue);
            } catch (Exception ex) {
            }
        }

        return defaultValue;
    }

    /**
     * Ends the review as if ok were pressed; posted from handleTemplate and removed again in
     * okClick.
     */
    private Runnable restartLiveView = new Runnable() {
        @Override
        public void run() {
            okClick(null);
        }
    };

    /**
     * Screensaver delay in milliseconds, set in onResume from the screenSaverDelay preference in
     * minutes, e.g. 2 gives 120000.
     */
    private long sleepTime = 5000;
    private boolean screensaverEnabled = false;

    /**
     * Set before starting another in-app screen so onUserLeaveHint does not prompt for the kiosk
     * passcode; reset in each onResume.
     */
    public boolean screensaverStarting = false;

    /**
     * Sends the event with an empty bundle; mFirebaseAnalytics is created in initialize, so this
     * needs initialize to have run.
     */
    private void logEvent(String item) {
        Bundle mBundle = new Bundle();
        mFirebaseAnalytics.logEvent(item, mBundle);
    }

    /**
     * Rejects the last photo: the camera object and the saved file are deleted. For a template of
     * at most one photo the whole session is cancelled and returns to READY; otherwise the photo
     * is removed from the live view and retaken, with live view cycled first on a NikonCamera.
     */
    public void noClick(View view){
        camera.deleteObject(objectHandle);
        deletePhoto(filename); // delete the photo we just rejected

        hidePhotoButtons();
        if (sessionFrag.getLiveView().getTemplate().getNumPhotos() <= 1) {
            cancelClick(view);
            currentState = STATE_READY;
        } else {
            noButton.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.INVISIBLE);

            sessionFrag.getLiveView().removeLastImage();

            if (getCamera() instanceof NikonCamera) {
                getCamera().setLiveView(false);
                getCamera().setLiveView(true);
            }

            sessionFrag.takeNextPhoto();

            currentState = STATE_COUNTDOWN_IN_PROGRESS;
        }
    }

    /**
     * Shrinks the picture to the screen's full pixel size (real metrics where the API allows) and
     * rotates it only for ORIENTATION_ROTATE_180; every other orientation value is left as
     * decoded. The unrotated bitmap is recycled after the rotated copy exists.
     */
    private Bitmap loadBitmapForDisplay(byte[] data, int orientation){
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        int maxBitmapSize = Math.max(maxTextureSize[0], 2048);

        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        Bitmap bitmap = BitmapUtils.memoryEfficientResize(data, metrics.widthPixels, metrics.heightPixels);

        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {

            Matrix matrix = new Matrix();
            matrix.postRotate(180);

            Bitmap old = bitmap;
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);

            old.recycle();
        }

        return bitmap;
    }

    /**
     * A new GPUImage and filter instance are created on every call from imageFilterClass; without
     * a class name the bitmap comes back unchanged.
     */
    public Bitmap applyFilter(Bitmap bmp, Context context){
        boolean hasFilter = imageFilterClass != null && !imageFilterClass.isEmpty();

        if (hasFilter) {
            try {
                gpuImage = new GPUImage(activity);
                filter = (GPUImageFilter) Class.forName(imageFilterClass).newInstance();
                gpuImage.setFilter(filter);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            bmp = gpuImage.getBitmapWithFilterApplied(bmp);
        }
        return bmp;
    }

    /**
     * Detects faces in fast mode and returns a new ARGB_8888 bitmap holding the input with the
     * dog_filter drawable stretched over each face's box, whose top-left corner is the face
     * position. The input bitmap is not modified, and the detector is released before returning.
     */
    public Bitmap applyOverlay(Bitmap bitmap){
        FaceDetector detector = new FaceDetector.Builder(MainActivity.this)
                .setMode(FaceDetector.FAST_MODE)
                .build();

        Bitmap mustache = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.dog_filter, 422, 666);

        Paint paint = new Paint();
        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);

        canvas.drawBitmap(bitmap, 0f, 0f, paint);
        SparseArray<Face> faces = detector.detect(frame);

        for (int index = 0; index < faces.size(); ++index) {
            Face face = faces.get(index);
            int left = (int) (face.getPosition().x);
            int top = (int) (face.getPosition().y);
            int width = (int) (face.getWidth());
            int height = (int) (face.getHeight());


            Rect bounds = new Rect(left, top, left + width, top + height);
            canvas.drawBitmap(mustache, new Rect(0, 0, mustache.getWidth(), mustache.getHeight()), bounds, paint);
        }
        detector.release();

        return overlay;
    }

    /*
     * Called once a photo has been captured: prepares it for display, saves it and
     * decides whether to ask for approval, take the next photo or finish the template.
     */
    @Override
    public void onCapturedPictureReceived(final int objectHandle, String filename, Bitmap thumb, final Bitmap bmp, int orientation, byte[] data){
        // A cancelled session drops the picture without saving it, closes the fragment's dialog on
        // the UI thread and switches live view back on.
        if (hasBeenCancelled) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sessionFrag.hideDialog();
                }
            });
            getCamera().setLiveView(true);
        } else {
            this.objectHandle = objectHandle;
            // Lowercased, with every "cr2" and "nef" replaced by "jpg", since a JPEG is saved
            // under that name: "IMG_1.CR2" becomes "img_1.jpg".
            this.filename = filename.toLowerCase().replaceAll("cr2", "jpg").replaceAll("nef", "jpg");

            if (prefs.getBoolean("obfuscate", false)) {
                this.filename = System.currentTimeMillis() + this.filename;
            }
            final String fn = this.filename.toLowerCase();
            lastOrientation = orientation;

            // flipPreview turns a normal orientation into a 180-degree rotation for both the
            // display bitmap and the EXIF tag of the saved file; other orientations pass through.
            final int theOrientation = prefs.getBoolean("flipPreview", false) && orientation == ExifInterface.ORIENTATION_NORMAL ? ExifInterface.ORIENTATION_ROTATE_180 : orientation;

            // Decoding, filtering and saving run on this worker thread; only the display update
            // and button changes are posted to the UI thread.
            new Thread() {
                @Override
                public void run() {
                    Bitmap displayBitmap = bmp;
                    byte[] newData = data;
                    byte[] toAppend = {(byte) 0xFF, (byte) 0xD9};

                    // 0xFF 0xD9 is the JPEG end-of-image marker. Data not ending with it gets the
                    // two bytes appended, e.g. 1000 bytes become 1002; data is assumed to hold at
                    // least two bytes.
                    if (data[data.length - 2] != toAppend[0] || data[data.length - 1] != toAppend[1]) { //if the JPG photo isn't properly terminated, fix it so we can rotate it and use it
                        byte[] data2 = new byte[data.length + 2];
                        System.arraycopy(data, 0, data2, 0, data.length);
                        System.arraycopy(toAppend, 0, data2, data.length, 2);
                        newData = data2;
                    }

                    displayBitmap = loadBitmapForDisplay(newData, theOrientation);

                    if (displayBitmap != null) {
                        // In chroma-key mode the background is replaced and the saved data is
                        // re-encoded from the display bitmap at quality 95. The saved file then
                        // has the screen-sized resolution of that bitmap rather than the camera's.
                        if (sessionFrag.isChromaKey() && !settingUpChromaKey && chromaKey != null && data != null) {
                            displayBitmap = chromaKey.replaceBackgroundGPUImage(displayBitmap);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            displayBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                            try {
                                bos.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            newData = bos.toByteArray();
                        }

                        // The image filter runs after any background replacement and likewise
                        // replaces the saved data with a screen-sized JPEG.
                        if (imageFilterClass != null && !imageFilterClass.isEmpty()) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            try {
                                displayBitmap = applyFilter(displayBitmap, activity);
                                displayBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                                bos.flush();
                                newData = bos.toByteArray();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        final Bitmap finalBitmap = displayBitmap;
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                sessionFrag.capturedPictureReceived(objectHandle, fn, null, finalBitmap);
                            }
                        });
                        // The file name comes from the filename field set above; fn is the same
                        // lowercased name.
                        savePhoto(newData, fn, theOrientation);

                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Exactly one path follows. Manual approval (click-started, autoApprove
                        // off, no chroma key) shows no/ok and enters APPROVE_PHOTO. If the
                        // template still needs photos, takeNextPhoto is posted after
                        // autoApproveDelay seconds, default 5. Otherwise the template is finished
                        // on the UI thread. Example: a 4-image template with 2 files schedules the
                        // next shot; with 4 files it calls handleTemplate.
                        if (startedWithClick && !prefs.getBoolean("autoApprove", true) && !sessionFrag.isChromaKey()) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (showUi) {
                                        show(noButton, leftSideLayout);
                                    }
                                    if (showUi) {
                                        show(okButton, mainFrameLayout);
                                    }
                                }
                            });
                            currentState = STATE_APPROVE_PHOTO;
                        } else if (sessionFrag.getLiveView().getNumImages() > sessionFrag.getLiveView().getFilenames().size()) {
                            handler.postDelayed(takeNextPhoto, getIntPref("autoApproveDelay", 5) * 1000);
                        } else if (sessionFrag.getLiveView().getNumImages() <= sessionFrag.getLiveView().getFilenames().size()) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (showUi) {
                                        show(okButton, mainFrameLayout);
                                    }
                                    handleTemplate();
                                    currentState = STATE_REVIEW_COMPLETED_TEMPLATE;
                                }
                            });

                        }
                    } else {
                        // No decodable picture: only a toast; nothing is saved and the state is
                        // unchanged.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(activity, getString(R.string.no_image_available), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Compresses at JPEG quality 95 and delegates to the byte version; any failure is only logged.
     */
    private void savePhoto(Bitmap composite, String fn, int orientation){
        ByteArrayOutputStream jpg;
        try {
            jpg = new ByteArrayOutputStream();
            composite.compress(Bitmap.CompressFormat.JPEG, 95, jpg);
            savePhoto(jpg.toByteArray(), fn, orientation);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Full path in the album folder for the current filename, with "cr2" and "nef" mapped to "jpg"
     * as in onCapturedPictureReceived; filename must not be null.
     */
    private String getFilename(){
        File pictureFile = getAlbumStorageDir(prefs.getString("albumName", "SLR Booth"), prefs, activity);
        return pictureFile.getAbsolutePath() + File.separator + filename.toLowerCase().replaceAll("cr2", "jpg").replaceAll("nef", "jpg");

    }

    /**
     * Set by handleEmail and cleared on the UI thread by handleTemplate after the mail is handed
     * off; savePhoto passes its current value to the upload.
     */
    private String emailAddress = null;
    /**
     * False hides the shutter and share buttons for button-free operation; set from the hideUi
     * preference and restored by a touch on the live view or a correct passcode.
     */
    private boolean showUi = true;

    /**
     * Up to 5 attempts, each rewriting the whole file; an attempt is repeated only after
     * FileNotFoundException, IOException or SecurityException, and other exceptions propagate. The
     * path comes from getFilename, so callers set the filename field before calling; the fn
     * parameter does not choose the file. If every attempt fails, the photo is simply not saved.
     */
    private void savePhoto(byte[] data, final String fn, int orientation){
        boolean success = false;
        int attempts = 0;
        while (!success && attempts < 5) {
            attempts++;
            try {
                final String fullFile = getFilename();

                // create a FileOutputStream with which we can write to the file
                FileOutputStream out = new FileOutputStream(fullFile);

                // write the file to the local storage

                try {
                    // The finally block closes the stream even when write fails.
                    out.write(data);
                    out.flush();
                } finally {
                    // and close the stream
                    out.close();
                }

                // An orientation of -1 skips writing the EXIF tag. It is written before the
                // upload starts, as rewriting the file while the upload reads it fails the upload.
                if (orientation != -1) {
                    ExifInterface ei = new ExifInterface(fullFile);
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, orientation + "");
                    ei.saveAttributes();
                }

                // A single photo that removeIndividualPhotos will delete later is not uploaded;
                // upload also needs autoGalleryUpload and the pro version. The address is captured
                // now so a later change does not affect this upload.
                final boolean removeIndvl = prefs.getBoolean("removeIndividualPhotos", false) && !photoHasBeenApproved;
                boolean autoUpload = prefs.getBoolean("autoGalleryUpload", false) && Version.isPro(activity);

                final String email = emailAddress;

                if (!removeIndvl && autoUpload) {
                    new AsyncTask() {

                        @Override
                        protected Object doInBackground(Object... params) {
                            PhotoSubmissionClient.uploadFile(new File(fullFile), prefs, MainActivity.this.activity, email);
                            return null;
                        }
                    }.execute();
                }

                // Registers the file with MediaStore so gallery apps list it (a direct insert of
                // its path is refused from Android 10 on).
                MediaScannerConnection.scanFile(this, new String[]{fullFile}, new String[]{"image/jpeg"}, null);

                // Ends the retry loop once the file, EXIF tag, upload start and scan have all
                // succeeded.
                success = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing happens when the file is missing. Otherwise the server copy is deleted in the
     * background (pro and autoGalleryUpload only), the local file is deleted, and a rescan of its
     * path lets the media index drop it. Only "cr2" is mapped to "jpg" in this name.
     */
    public void deletePhoto(String filename){
        File pictureFile = getAlbumStorageDir(prefs.getString("albumName", "SLR Booth"), prefs, activity);
        final File photoFile = new File(pictureFile.getAbsolutePath() + File.separator + filename.toLowerCase().replaceAll("cr2", "jpg"));

        if (photoFile.exists()) {
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object... params) {
                    if (prefs.getBoolean("autoGalleryUpload", false) && Version.isPro(activity)) {
                        PhotoSubmissionClient.deleteFile(photoFile, prefs, activity);
                    }
                    return null;
                }
            }.execute();

            try {
                photoFile.delete();
            } catch (SecurityException ex) {
                Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

            try {
                MediaScannerConnection.scanFile(this, new String[]{photoFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Static, so other screens can find the album folder. With storePhotosOnSdCard set, storage
     * mounted and an app files folder whose name contains neither "emulated" nor "self" (the last
     * such entry wins), the album goes there; otherwise into Pictures. The album name is
     * lowercased: "SLR Booth" becomes "slr booth". A missing folder is created and a failed
     * creation only logged; any exception falls back to the Pictures path without creating it.
     */
    public static File getAlbumStorageDir(String albumName, SharedPreferences prefs, Context ctx){
        File ret = null;

        try {
            File[] locations = ContextCompat.getExternalFilesDirs(ctx, null);
            Map<String, File> locations2 = ExternalStorage.getAllStorageLocations();
            File storage = new File("/storage");
            File[] files = storage.listFiles();

            File sdcard = null;
            for (File location : locations) {
                if (location != null && location.getName() != null) {
                    if (!location.getName().contains("emulated") && !location.getName().contains("self")) {
                        sdcard = location;
                    }
                }
            }
            File sdcard2 = locations2.get("sdCard");
            File sdcard3 = locations2.get("externalSdCard");


            // use the removable card when configured and available, otherwise the public Pictures folder
            if (prefs.getBoolean("storePhotosOnSdCard", false) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && sdcard != null) {
                ret = new File(sdcard.getAbsolutePath() + File.separator + albumName.toLowerCase());
            } else {
                ret = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName.toLowerCase());
            }

            if (!ret.exists()) {
                if (!ret.mkdirs()) {
                    Log.e("TabletSessionFragment", "Directory not created");
                } else {
                    ret.setWritable(true);
                }
            }
        } catch (Exception ex) {
            ret = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName.toLowerCase());
        }

        return ret;
    }

    /**
     * Null before onCameraStarted and after onCameraStopped.
     */
    @Override
    public Camera getCamera(){
        return camera;
    }

    /**
     * A finger lifted on the live view while the UI is hidden restores the buttons and cancels the
     * current shot; returning false lets other touch handling see the same event.
     */
    View.OnTouchListener otListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !showUi) {
                showUi = true;
                cancelClick(null);
            }
            return false;
        }
    };


    /**
     * The session view must be a TabletSessionFragment, or the cast throws. The listener is
     * attached here only when the live view already exists; initialize attaches it otherwise.
     */
    @Override
    public void setSessionView(SessionView sessionFrag){
        this.sessionFrag = (TabletSessionFragment) sessionFrag;
        otListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !showUi) {
                    showUi = true;
                    cancelClick(null);
                }
                return false;
            }
        };
        CountdownImageView iv = this.sessionFrag.getLiveView();
        if (iv != null) {
            iv.setOnTouchListener(otListener);
        }
    }

    @Override
    public AppSettings getSettings(){
        return settings;
    }

    /**
     * Empty until a photo has been taken, e.g. when sign-in ends before the first session.
     */
    @Override
    public List<File> getFilesToShare(){
        List<File> ret = new ArrayList<File>();
        if (filename != null) {
            ret.add(new File(getFilename()));
        }
        return ret;
    }




    /**
     * Only window, sharing and rating setup happen here; the fragment, buttons and PTP service are
     * set up on the first onStart through initialize. The rating prompt waits for 7 days and 3
     * launches and is not shown after a crash.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session);
        startImmersive();

        settings = new AppSettings(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        requestPermissions();

        AlertDialog.Builder blder = new AlertDialog.Builder(this)
                .setTitle(R.string.rate_title)
                .setIcon(R.drawable.icon)
                .setMessage(R.string.rate_description)
                .setPositiveButton(R.string.rate_pos_button, null)
                .setNeutralButton(R.string.rate_neg_button, null);

        new AppRate(this)
                .setMinDaysUntilPrompt(7)
                .setMinLaunchesUntilPrompt(3)
                .setShowIfAppHasCrashed(false)
                .setCustomDialog(blder)
                .init();

    }

    /**
     * Calls through to super only; this override adds nothing of its own.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // ignore config changes
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adds the session fragment once. With fullInit, the button and layout fields are bound in a
     * posted Runnable because the fragment's views exist only after the commit has run; if the
     * live view is still null then, none of those fields are assigned. ptp and prefs are assigned
     * at the end, so callers that use ptp must run after this method.
     */
    private void initialize(boolean fullInit){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);



        if (sessionFrag == null) {
            sessionFrag = new TabletSessionFragment();
            FragmentTransaction xact = getFragmentManager().beginTransaction();
            xact.add(R.id.fragment_container, sessionFrag).commit();
        }

        if (fullInit) {
            billingService = new BillingService(activity);
            // postAtTime takes an absolute uptime, and 250 is already past, so the Runnable runs
            // on the next pass of the main loop, after the fragment transaction queued above.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    CountdownImageView iv = sessionFrag.getLiveView();
                    if (iv != null) {
                        iv.setOnTouchListener(otListener);
                        sessionFrag.getView().setOnTouchListener(new OnSwipeTouchListener(activity));


                        noButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.noButton);
                        okButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.okButton);
                        facebookButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.fbButton);
                        printButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.printButton);
                        twitterButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.twitterButton);
                        emailButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.emailButton);
                        instagramButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.instagramButton);
                        qrButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.qrButton);
                        smsButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.smsButton);

                        cameraButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.cameraButton);
                        videoButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.movieButton);
                        if (sessionFrag.getLiveView().getTemplate().getIsVideo()) {
                            hide(cameraButton, mainFrameLayout);
                        } else {
                            hide(videoButton, mainFrameLayout);
                        }

                        // templateButton is bound to the view with id reconnectButton, and
                        // reconnectButton to the one with id actualReconnectButton.
                        templateButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.reconnectButton);
                        reconnectButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.actualReconnectButton);
                        updateTemplateIcon();
                        galleryButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.galleryButton);
                        settingsButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.settingsButton);
                        cancelButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.cancelButton);
                        kioskButton = (FloatingActionButton) sessionFrag.getView().findViewById(R.id.kioskButton);

                        leftSideLayout = (LinearLayout) sessionFrag.getView().findViewById(R.id.leftSideLayout);
                        photoButtonLayout = (LinearLayout) sessionFrag.getView().findViewById(R.id.photoButtonLayout);
                        mainFrameLayout = (FrameLayout) sessionFrag.getView().findViewById(R.id.mainFrameLayout);

                        startText = (TextView) sessionFrag.getView().findViewById(R.id.start_text);

                        startText.setText(prefs.getString("startText", getString(R.string.cameraStartText)));
                        // handleChooseTemplate needs cameraButton to be bound, so it is called
                        // only after the lookups above.
                        handleChooseTemplate();
                        hidePhotoButtons();
                        showActionButtons();
                        updateButtonColors();

                    }
                }
            }, 250);

        } else {
            // Partial setup for an already connected camera: live view counts as running and is
            // restarted, or opened if closed; a connected camera is required here.
            isRunning = true;
            showActionButtons();
            hidePhotoButtons();

            if (getCamera().isLiveViewOpen()) {
                sessionFrag.restartLiveView();
            } else {
                getCamera().setLiveView(true);
                onLiveViewStarted();
            }

            updateButtonColors();
        }

        ptp = PtpService.Singleton.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Later onStart calls only refresh the buttons; onStop resets this flag when the activity
        // is finishing.
        hasBeenInitialized = true;
    }

    /**
     * A USB attach replaces the activity's intent, so later getIntent calls (as in reconnect) see
     * the new device, and starts camera setup while the activity is started. A detach is only
     * logged. Any other intent is treated as a possible NFC tag.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            setIntent(intent);
            if (isInStart) {
                initializeCamera(intent);
                showActionButtons();
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                System.out.println("device disconnected");
            }
        } else {
            handleTap(extras);
        }

    }

    /**
     * True between onResume and onPause; onLiveViewData drops frames while it is false.
     */
    private boolean isInResume;
    private boolean isInStart;

    private boolean hasBeenInitialized = false;

    /**
     * Reloads preferences and bitmap quality on every start. The first start builds everything,
     * registers the listener and connects the camera named in the launch intent; later starts
     * restore the button set matching isRunning and reapply the current template.
     */
    @Override
    protected void onStart(){
        System.out.println("onStart");
        super.onStart();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        BitmapUtils.setHighQuality(prefs.getBoolean("highQuality", false));
        isInStart = true;

        if (!hasBeenInitialized) {
            initialize(true);
            ptp.setCameraListener(this);
            initializeCamera(getIntent());
        } else {
            if (isRunning) {
                showActionButtons();
                hidePhotoButtons();
            } else {
                hideActionButtons();
                showPhotoButtons();
            }
            handleChooseTemplate();
        }
    }

    /**
     * ptp.initialize runs on a new thread each call, so a slow USB or network setup does not block
     * the UI thread. Looper.prepare gives that thread a Looper, which a Handler created on it
     * requires.
     */
    public void initializeCamera(final Intent intent){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                ptp.initialize(activity, intent);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * While true, captured pictures skip background replacement; the onResume worker sets it false
     * after building chromaKey.
     */
    private boolean settingUpChromaKey = false;

    /**
     * Needs the buttons bound and a template present, otherwise it does nothing. A non-video
     * template with a background template turns on chroma keying: chromaKey gets the background
     * for captured pictures, and the live preview gets a chroma-key blend filter over the same
     * image. Otherwise the preview gets the configured filter, or a plain GPUImageFilter when none
     * is set.
     */
    public void handleChooseTemplate(){
        if (cameraButton != null && sessionFrag != null && sessionFrag.getLiveView() != null &&
                sessionFrag.getLiveView().getTemplate() != null) {

            if (sessionFrag.getLiveView().getBackgroundTemplate() != null && !sessionFrag.getLiveView().getTemplate().getIsVideo()) {
                chromaKey = new FakeGreenScreen(this);
                try {
                    chromaKey.setBackgroundBitmap(BitmapUtils.decodeBitmapFromFile(new File(sessionFrag.getLiveView().getBackgroundTemplate().getTemplateFileLocation())));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                GPUImageChromaKeyBlendFilter chromaFilter = new GPUImageChromaKeyBlendFilter();
                chromaFilter.setThresholdSensitivity(0.4f);
                chromaFilter.setSmoothing(0.13f);

                // The background is decoded a second time so that flipping and recycling the
                // preview copy never touch the bitmap held by chromaKey.
                Bitmap bmp = BitmapUtils.decodeBitmapFromFile(new File(sessionFrag.getLiveView().getBackgroundTemplate().getTemplateFileLocation()));

                // mirrorPreview, on by default, flips the preview background left to right.
                if (prefs.getBoolean("mirrorPreview", true)) {

                    Matrix matrix = new Matrix();
                    matrix.preScale(-1.0f, 1.0f);
                    Bitmap old = bmp;
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix,
                            true);

                    old.recycle();
                }

                chromaFilter.setBitmap(bmp);

                sessionFrag.getGpuImageView().setFilter(chromaFilter);
            } else { //remove green screen filter
                if (imageFilterClass != null && !"".equals(imageFilterClass)) {
                    try {
                        // If the class cannot be created, the preview keeps its previous filter.
                        filter = (GPUImageFilter) Class.forName(imageFilterClass).newInstance();
                        sessionFrag.getGpuImageView().setFilter(filter);
                    } catch (Exception ex) {

                    }
                } else {
                    sessionFrag.getGpuImageView().setFilter(new GPUImageFilter());
                }
            }

            sessionFrag.getLiveView().clearScale(false);
        }
    }

    /**
     * Every view with one of these ids must be a CustomizableFloatingActionButton, or the cast
     * throws; a missing view is skipped.
     */
    private void updateButton(int id){
        if (sessionFrag != null && sessionFrag.getView() != null) {
            CustomizableFloatingActionButton button = (CustomizableFloatingActionButton) sessionFrag.getView().findViewById(id);
            if (button != null) {
                button.initColors();
            }
        }
    }

    private void updateButtonColors(){
        updateButton(R.id.noButton);
        updateButton(R.id.okButton);
        updateButton(R.id.fbButton);
        updateButton(R.id.printButton);
        updateButton(R.id.twitterButton);
        updateButton(R.id.emailButton);
        updateButton(R.id.instagramButton);
        updateButton(R.id.qrButton);
        updateButton(R.id.smsButton);
        updateButton(R.id.cameraButton);
        updateButton(R.id.movieButton);
        updateButton(R.id.reconnectButton);
        updateButton(R.id.actualReconnectButton);
        updateButton(R.id.galleryButton);
        updateButton(R.id.settingsButton);
        updateButton(R.id.cancelButton);
        updateButton(R.id.kioskButton);
    }

    /**
     * Reloads every setting that can change in the settings screen and restarts background work on
     * each resume: filter, background image, billing state, screensaver, kiosk, sign-in, remote
     * keyboard, slideshow server and album sync. Live view restarts when a camera is connected;
     * otherwise a network camera lookup starts.
     */
    @Override
    public void onResume(){
        System.out.println("onResume");
        super.onResume();

        // Read again on every resume so a filter chosen in settings applies to the next capture.
        imageFilterClass = prefs.getString("imageFilter", null);

        boolean foundBackground = false;
        String bg = prefs.getString("backgroundImage", null);
        // The background image is decoded at screen size; a missing preference, failed decode or
        // any exception falls back to the built-in background drawable.
        if (bg != null) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                } else {
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                }
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                Bitmap bitmap = BitmapUtils.memoryEfficientResize(new File(bg), height, width);
                if (bitmap != null) {
                    BitmapDrawable draw = new BitmapDrawable(bitmap);
                    sessionFrag.getView().setBackground(draw);
                    foundBackground = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        if (!foundBackground) {
            sessionFrag.getView().setBackground(getResources().getDrawable(R.drawable.background));
        }

        // Expiry time in milliseconds; single-use is switched on only while that time is in the
        // future, and this code never switches it off.
        long singleUseExpiry = prefs.getLong("singleUseExpiry", -1);
        if (singleUseExpiry > 0 && singleUseExpiry > System.currentTimeMillis()) {
            BillingService.setSingleUseActive(true);
        }

        // Billing queries, template cache clearing and lazy chroma-key setup run on a worker
        // thread so resume does not wait for them.
        Runnable rn = new Runnable() {
            @Override
            public void run() {
                billingService.getAvailableSubscriptions();
                billingService.getPurchasedSubscriptions();
                billingService.getAvailablePurchases();
                billingService.getPurchasedProducts();
                TemplateManager.clearCache();

                if (sessionFrag.isChromaKey()) {
                    if (chromaKey == null) {
                        chromaKey = new FakeGreenScreen(activity);
                        try {
                            chromaKey.setBackgroundBitmap(BitmapUtils.decodeBitmapFromFile(new File(sessionFrag.getLiveView().getBackgroundTemplate().getTemplateFileLocation())));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        settingUpChromaKey = false;
                    }
                }
            }
        };

        new Thread(rn).start();

        Thread t = new Thread(fetchShopifyInfo);
        t.start();

        screensaverEnabled = prefs.getBoolean("screenSaverEnabled", false);

        screensaverStarting = false;
        // Minutes to milliseconds: the default of 1 gives 60000.
        sleepTime = (getIntPref("screenSaverDelay", 1) * 60000);

        isInResume = true;
        startScreensaverTimer();

        ptp.setCameraListener(this);

        if (camera != null) {
            startLiveView();
        } else {
            PtpIpService.lookupCompatibleDevice(this);
        }

        hidePhotoButtons();
        showActionButtons();

        // The kiosk default applies only on the first resume in the process; after that the static
        // kioskEnabled carries the state.
        if (!initializationComplete) {
            kioskModeDefault = prefs.getBoolean("kioskModeDefault", false);

            kioskEnabled = kioskModeDefault && prefs.getBoolean("kioskMode", false);
        }

        // With kioskMode and the default both set, kiosk mode is entered again on every resume,
        // 500 ms later.
        if (prefs.getBoolean("kioskMode", false) && kioskModeDefault) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doKiosk();
                }
            }, 500);
        }

        // Twitter is enabled but no token is stored yet, so sign-in starts; onSuccess stores the
        // token.
        if (prefs.getBoolean("twitterEnabled", false) && !prefs.contains("twitter_token")) {
            twitterView = new TwitterOAuthView(this);
            twitterView.start(null, null, CALLBACK_URL, DUMMY_CALLBACK_URL, this);
        }

        try {
            // The keyboard service is created once per process; a new activity only makes itself
            // its listener.
            if (remoteKeyboard == null) {
                remoteKeyboard = new RemoteKeyboardService(this);
            } else {
                remoteKeyboard.setListener(this);
            }
            File pictureFile = getAlbumStorageDir(prefs.getString("albumName", "SLR Booth"), prefs, activity);

            // The slideshow server serves the album folder; an exception from any step in this
            // block is shown as a toast with its message.
            slideshowServer = new SlideshowServer(pictureFile, MainActivity.this);

            startScreensaverTimer();
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        if (prefs.getBoolean("autoGalleryUpload", false) && Version.isPro(this)) {
            new Thread() {
                @Override
                public void run() {

                    PhotoSubmissionClient.syncAlbum(prefs, activity);
                }
            }.start();
        }

        // Immersive mode is applied again after 500 ms, once the window has settled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startImmersive();
            }
        }, 500);

        if (startText != null) {
            startText.setText(prefs.getString("startText", getString(R.string.cameraStartText)));
            updateButtonColors();
        }

        initializationComplete = true;
        // Paired with onPause, which pauses the GPU image view.
        sessionFrag.getGpuImageView().onResume();
    }

    /**
     * Loads the user's purchases on a worker thread started in onResume.
     */
    private Runnable fetchShopifyInfo = new Runnable() {
        @Override
        public void run() {
            UserPurchaseService.getPurchases(activity);
        }
    };

    @Override
    protected void onRestart(){
        System.out.println("onRestart");
        super.onRestart();
        startImmersive();
    }

    /**
     * Stops the timers, disconnects billing and pauses the GPU view; isInResume false makes
     * onLiveViewData drop frames from now on.
     */
    @Override
    protected void onPause(){
        System.out.println("onPause");
        super.onPause();
        Camera camera = getCamera();

        isInResume = false;
        stopScreensaverTimer();

        if (billingService != null) {
            billingService.disconnect();
        }

        sessionFrag.getGpuImageView().onPause();
    }

    /**
     * The camera connection stays open across a plain stop; only a finishing activity clears the
     * init flag and shuts PtpService down.
     */
    @Override
    protected void onStop(){
        System.out.println("onStop");
        super.onStop();
        stopScreensaverTimer();
        if (this.isFinishing()) {
            hasBeenInitialized = false;
            ptp.setCameraListener(null);
            ptp.shutdown();
        }

    }

    @Override
    protected void onDestroy(){
        System.out.println("onDestroy");
        super.onDestroy();

        if (ptp != null) {
            ptp.setCameraListener(null);
            ptp.shutdown();
        }
    }

    /**
     * Forwards results to the Facebook callback manager, which completes the share dialog flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Kiosk state is saved so onRestoreInstanceState can lock the recreated activity again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        outState.putBoolean("kiosk", kioskEnabled);
    }

    /**
     * Kiosk mode is applied 500 ms after restore so the buttons it hides and shows exist by then.
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState){
        if (savedInstanceState.getBoolean("kiosk")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    kioskEnabled = true;

                    doKiosk();
                }
            }, 500);
        }
    }

    /**
     * Builds the managed dialogs; the no-camera alert has only an OK button that closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        switch (id) {
            case DIALOG_PROGRESS:
                return ProgressDialog.show(this, "", getString(R.string.generatingInfo), true);
            case DIALOG_NO_CAMERA:
                AlertDialog.Builder builder = new ImmersiveAlertBuilder(this);
                builder.setTitle(R.string.dialog_no_camera_title);
                builder.setMessage(R.string.dialog_no_camera_message);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                    }
                });

                return builder.show();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Stores the camera, closes the connection dialogs and stops network discovery. dismissDialog
     * throws IllegalArgumentException when the no-camera dialog was never shown, which is caught.
     * The sample size from AppSettings is applied before the fragment is told about the camera.
     */
    @Override
    public void onCameraStarted(Camera camera){
        this.camera = camera;

        try {
            if (ptpIpDialog != null) {
                ptpIpDialog.hide();
            }
            dismissDialog(DIALOG_NO_CAMERA);
        } catch (IllegalArgumentException ex) {
        }
        PtpIpService.stop();

        camera.setCapturedPictureSampleSize(settings.getCapturedPictureSampleSize());

        sessionFrag.cameraStarted(camera);
    }

    /**
     * With camera null, handleEvent does nothing until the next onCameraStarted; the
     * keep-screen-on flag is cleared.
     */
    @Override
    public void onCameraStopped(Camera camera){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.camera = null;
        sessionFrag.cameraStopped(camera);
    }

    /**
     * Posted to the UI thread; if the managed dialog cannot be shown, a toast is used instead.
     */
    @Override
    public void onNoCameraFound(){
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                try {
                    showDialog(DIALOG_NO_CAMERA);
                } catch (Exception ex) {
                    Toast.makeText(activity, "No Camera Found", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * On the UI thread the reconnect button is made visible directly when showUi is set, the
     * fragment's controls are disabled and it is told the camera stopped, and the error text is
     * shown.
     */
    @Override
    public void onError(final String error){
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                if (showUi && reconnectButton != null) {
                    reconnectButton.setVisibility(View.VISIBLE);
                }
                if (sessionFrag != null) {
                    sessionFrag.enableUi(false);
                    sessionFrag.cameraStopped(null);
                }
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Camera property changes are passed to the fragment unchanged.
     */
    @Override
    public void onPropertyChanged(int property, int value){
        sessionFrag.propertyChanged(property, value);
    }

    @Override
    public void onPropertyStateChanged(int property, boolean state){
    }

    @Override
    public void onPropertyDescChanged(int property, int[] values){
        sessionFrag.propertyDescChanged(property, values);
    }

    @Override
    public void onLiveViewStarted(){
        sessionFrag.liveViewStarted();
    }

    @Override
    public void onLiveViewStopped(){
        sessionFrag.liveViewStopped();
    }

    /**
     * Frames are dropped while not resumed. They reach the fragment when autoStartLiveView
     * (default true) is on or a capture is running; otherwise the next live-view picture is
     * requested with a null argument and this one is not shown.
     */
    @Override
    public void onLiveViewData(LiveViewData data){
        final boolean autoStartLiveView = prefs.getBoolean("autoStartLiveView", true);

        if (!isInResume) {

        } else if (autoStartLiveView || captureInProgress) {
            sessionFrag.liveViewData(data);
        } else {
            camera.getLiveViewPicture(null);
        }
    }

    /**
     * The capture button shows elapsed bulb seconds, starting at "0" and updated by
     * onBulbExposureTime.
     */
    @Override
    public void onBulbStarted(){
        sessionFrag.setCaptureBtnText("0");
    }

    @Override
    public void onBulbExposureTime(int seconds){
        sessionFrag.setCaptureBtnText("" + seconds);
    }

    @Override
    public void onBulbStopped(){
        sessionFrag.setCaptureBtnText("Fire");
    }

    @Override
    public void onFocusStarted(){
        sessionFrag.focusStarted();
    }

    @Override
    public void onFocusEnded(boolean hasFocused){
        sessionFrag.focusEnded(hasFocused);
    }

    /**
     * New camera objects are passed to the fragment.
     */
    @Override
    public void onObjectAdded(int objectHandle, int format){
        sessionFrag.objectAdded(objectHandle, format);
    }

    /**
     * In kiosk mode, leaving the app asks for the passcode unless screensaverStarting marks an
     * in-app navigation.
     */
    @Override
    protected void onUserLeaveHint(){
        if (kioskEnabled && !screensaverStarting) {
            promptForPasscode();
        } else {
            super.onUserLeaveHint();
        }
    }

    /**
     * A HOME key event, where one is delivered, prompts for the passcode in kiosk mode and returns
     * false; outside kiosk mode it is consumed by returning true.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            if (kioskEnabled) {
                promptForPasscode();
                return false;
            } else {
                return true;
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * True from handleTemplate until okClick ends the review. okClick uses it to choose between
     * ending a review and approving a photo, and savePhoto uses it to tell a composite from a
     * single photo.
     */
    private boolean photoHasBeenApproved = false;

    @Override
    public void onFocusPointsChanged(){
    }

    /**
     * The whole set is requested only when write storage access is missing; request code 1 is the
     * one onRequestPermissionsResult matches.
     */
    public void requestPermissions(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]
                            {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.INTERNET,
                                    Manifest.permission.ACCESS_NETWORK_STATE,
                                    Manifest.permission.ACCESS_WIFI_STATE,

                                    Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                                    Manifest.permission.GET_ACCOUNTS
                            },
                    1);
        }
    }

    /**
     * The result is not acted on either way; the app continues whether or not access was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
        }
    }

    /**
     * Returns true without adding items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return true;
    }

    /**
     * The token and secret go into preferences, where onResume and handleTemplate check
     * "twitter_token"; twitterClick then continues the share that needed sign-in.
     */
    @Override
    public void onSuccess(TwitterOAuthView view, AccessToken accessToken){
        Log.i("", "Authorized by " + accessToken.getScreenName());

        view.setVisibility(View.GONE);
        SharedPreferences.Editor editor = prefs.edit();
        // Store access token and access token secret
        editor.putString("twitter_token", accessToken.getToken());
        editor.putString("twitter_token_secret", accessToken.getTokenSecret());
        editor.apply();

        twitterClick(view);

    }

    /**
     * Failure is only logged; no token is stored, so onResume starts sign-in again next time.
     */
    @Override
    public void onFailure(TwitterOAuthView view, TwitterOAuthView.Result result){
        Log.i("", "Failed due to " + result);
    }
}
