/*
 * Shows the saved pictures in a swipeable pager and offers delete and sharing buttons for the
 * picture on screen. onCreate builds the pager over a FileImagePagerAdapter fed by the default
 * preferences, looks up the buttons, then calls hideDeleteIfNoImages, which sets each button's
 * visibility from the image count, preference flags, installed apps and device features.
 * deleteClick asks for confirmation, removes the page through the pager, may ask a remote service
 * to delete the same file in the background, and reruns hideDeleteIfNoImages so the buttons follow
 * the new count. getFilesToShare hands the current picture to the sharing base class as a File.
 */
package com.dallevel.usb;

import com.facebook.drawee.backends.pipeline.Fresco;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dallevel.rest.PhotoSubmissionClient;
import com.dallevel.usb.util.Version;
import com.dallevel.usb.view.MyViewPager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <h1>GalleryActivity class</h1>
 * List all pictures that have been taken and
 * allow manipulation of images
 *
 *
 */
public class GalleryActivity extends SharingEnabled {

    /**
     * Kept as a field so the anonymous AsyncTask in deleteClick can pass this activity to
     * PhotoSubmissionClient.deleteFile.
     */
    final Activity activity = this;
    /**
     * The pager and adapter work as a pair: the pager's current item index is passed to the
     * adapter to get the path or Uri of the picture on screen.
     */
    MyViewPager viewPager;
    FileImagePagerAdapter adapter;
    /**
     * Default shared preferences, read for the gallery flags in hideDeleteIfNoImages and the
     * upload flag in deleteClick, and also handed to the adapter.
     */
    SharedPreferences prefs;
    private FloatingActionButton qrButton;
    private FloatingActionButton printButton;
    private FloatingActionButton twitterButton;
    private FloatingActionButton emailButton;
    private FloatingActionButton facebookButton;
    private FloatingActionButton smsButton;
    private FloatingActionButton instagramButton;
    private FloatingActionButton deleteButton;
    /**
     * Row holding the share buttons; buttons are added to or removed from it so that hidden ones
     * leave no gap.
     */
    private LinearLayout photoButtonLayout;
    private FloatingActionButton backButton;
    /**
     * Assigned only at the end of onCreate, so logEvent must not be called before onCreate has
     * finished.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Create the activity
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_gallery);
        viewPager = (MyViewPager) findViewById(R.id.view_pager);
        // Keeps one page on each side of the current one alive, so neighbouring pictures are ready
        // when swiping.
        viewPager.setOffscreenPageLimit(1);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The adapter must exist before hideDeleteIfNoImages runs, because that method reads
        // adapter.getCount().
        adapter = new FileImagePagerAdapter(prefs, viewPager);
        viewPager.setAdapter(adapter);
        facebookButton = (FloatingActionButton) findViewById(R.id.fbButton);
        // Starts hidden; hideDeleteIfNoImages then shows it only when there are images and its
        // conditions hold.
        facebookButton.setVisibility(View.INVISIBLE);
        printButton = (FloatingActionButton) findViewById(R.id.printButton);
        twitterButton = (FloatingActionButton) findViewById(R.id.twitterButton);
        emailButton = (FloatingActionButton) findViewById(R.id.emailButton);
        qrButton = (FloatingActionButton) findViewById(R.id.qrButton);
        instagramButton = (FloatingActionButton) findViewById(R.id.instagramButton);
        deleteButton = (FloatingActionButton) findViewById(R.id.deleteButton);
        photoButtonLayout = (LinearLayout) findViewById(R.id.photoButtonLayout);
        smsButton = (FloatingActionButton) findViewById(R.id.smsButton);
        backButton = (FloatingActionButton) findViewById(R.id.backButton);

        // Must run after every button and photoButtonLayout have been looked up, since it touches
        // each of them.
        hideDeleteIfNoImages();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int value = extras.getInt("index");//if value is not passed then 0 will be set to value
            // Jumps to the picture the caller asked for, e.g. index 3 opens the fourth picture;
            // with no extras the pager stays on its first page.
            viewPager.setCurrentItem(value);
        }
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Sends an analytics event with the given name and an empty parameter bundle.
     */
    private void logEvent(String eventName) {
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Button click event handler
     *
     * @param view
     */
    public void deleteClick(final View view) {
        // The path is taken before the dialog opens, so the remote delete later targets the file
        // that was on screen when the button was pressed, even after the pager has removed that
        // page.
        final File file = new File(adapter.getCurrentFilePath(viewPager.getCurrentItem()));
        final Context context = this;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_delete))
                .setMessage(getString(R.string.confirm_delete_details))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The page is removed locally first; the remote delete below runs on a
                        // background thread and does not hold up the UI.
                        viewPager.delete();
                        new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                // Remote deletion happens only when autoGalleryUpload is on
                                // (default off) and Version.isPro returns true; otherwise the
                                // background task does nothing.
                                if (prefs.getBoolean("autoGalleryUpload", false) && Version.isPro(context)) {
                                    int result = PhotoSubmissionClient.deleteFile(file, prefs, activity);
                                    // A status other than 200 is only printed; the local removal
                                    // has already happened and is not undone.
                                    if (result != 200) {
                                        System.out.println("Failed to delete remote image");
                                    }
                                }
                                return null;
                            }
                        }.execute();
                        // Recomputed after deletion so that deleting the last picture hides the
                        // action buttons and shows the no-images message.
                        hideDeleteIfNoImages();
                        Toast.makeText(context, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Snapshot of the views currently in the layout, so a button is added only when absent and
     * removed only when present; adding a view that already has a parent would throw.
     */
    private Set<View> getChildren(LinearLayout photoButtonLayout) {
        Set<View> children = new HashSet<View>();
        for (int i = 0; i < photoButtonLayout.getChildCount(); i++) {
            children.add(photoButtonLayout.getChildAt(i));
        }
        return children;
    }

    /**
     * Show or hide the delete and share buttons depending on
     * whether there are images and on the gallery settings
     */
    public void hideDeleteIfNoImages() {
        // The snapshot is taken once; each button is checked against it only for itself, so adds
        // and removes later in this method do not disturb the other checks.
        Set<View> children = getChildren(photoButtonLayout);
        // With no images every action button is made invisible but left in the layout; the back
        // button is never touched here.
        if (adapter.getCount() == 0) {
            Toast.makeText(this, getString(R.string.no_images_found), Toast.LENGTH_SHORT).show();
            deleteButton.setVisibility(View.INVISIBLE);
            facebookButton.setVisibility(View.INVISIBLE);
            printButton.setVisibility(View.INVISIBLE);
            twitterButton.setVisibility(View.INVISIBLE);
            emailButton.setVisibility(View.INVISIBLE);
            instagramButton.setVisibility(View.INVISIBLE);
            smsButton.setVisibility(View.INVISIBLE);
            qrButton.setVisibility(View.INVISIBLE);
        } else {
            // The delete button is only toggled by visibility and is never added to or removed
            // from the layout.
            if (prefs.getBoolean("allowDeleteInGallery", true))
                deleteButton.setVisibility(View.VISIBLE);
            else
                deleteButton.setVisibility(View.INVISIBLE);
            // Each share button follows one pattern: when its flag (default true) and other
            // conditions hold it is put back in the row and shown, otherwise taken out of the row.
            // Facebook is also dropped whenever isWebpSelected() returns true.
            if (prefs.getBoolean("allowFacebookInGallery", true) && !isWebpSelected()) {

                if (!children.contains(facebookButton)) {
                    photoButtonLayout.addView(facebookButton);
                }
                facebookButton.setVisibility(View.VISIBLE);
            } else {
                if (children.contains(facebookButton)) {
                    photoButtonLayout.removeView(facebookButton);
                }
                facebookButton.setVisibility(View.INVISIBLE);
            }

            if (prefs.getBoolean("allowQRInGallery", true)) {

                if (!children.contains(qrButton)) {
                    photoButtonLayout.addView(qrButton);
                }
                qrButton.setVisibility(View.VISIBLE);
            } else {
                if (children.contains(qrButton)) {
                    photoButtonLayout.removeView(qrButton);
                }
                qrButton.setVisibility(View.INVISIBLE);
            }
            // Twitter needs a stored twitter_token as well as its flag, and is dropped when
            // isWebpSelected() returns true.
            if (prefs.contains("twitter_token") && prefs.getBoolean("allowTwitterInGallery", true) && !isWebpSelected()) {
                if (!children.contains(twitterButton)) {
                    photoButtonLayout.addView(twitterButton);
                }
                twitterButton.setVisibility(View.VISIBLE);
            } else {
                if (children.contains(twitterButton)) {
                    photoButtonLayout.removeView(twitterButton);
                }
                twitterButton.setVisibility(View.INVISIBLE);
            }
            // Print is offered on KitKat or later, or on older versions only when a printerUrl
            // preference exists; e.g. API 18 with no printerUrl hides it.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || prefs.contains("printerUrl")) && prefs.getBoolean("allowPrintInGallery", true) && !isWebpSelected()) {
                if (!children.contains(printButton)) {
                    photoButtonLayout.addView(printButton);
                }
                printButton.setVisibility(View.VISIBLE);
            } else {
                if (children.contains(printButton)) {
                    photoButtonLayout.removeView(printButton);
                }
                printButton.setVisibility(View.INVISIBLE);
            }
            // Email shows when emailUser is stored or usePhotosEmail is on (default true), and
            // allowEmailInGallery is on.
            if ((prefs.contains("emailUser") || prefs.getBoolean("usePhotosEmail", true)) && prefs.getBoolean("allowEmailInGallery", true)) {
                if (!children.contains(emailButton)) {
                    photoButtonLayout.addView(emailButton);
                }
                emailButton.setVisibility(View.VISIBLE);
            } else {
                if (children.contains(emailButton)) {
                    photoButtonLayout.removeView(emailButton);
                }
                emailButton.setVisibility(View.INVISIBLE);
            }

            // Instagram counts as installed when the package manager returns a launch intent for
            // its package.
            if (getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null && prefs.getBoolean("allowInstagramInGallery", true) && !isWebpSelected()) {
                if (!children.contains(instagramButton)) {
                    photoButtonLayout.addView(instagramButton);
                }
                instagramButton.setVisibility(View.VISIBLE);
            } else {
                if (children.contains(instagramButton)) {
                    photoButtonLayout.removeView(instagramButton);
                }
                instagramButton.setVisibility(View.INVISIBLE);
            }

            // SMS shows on devices with telephony, or when Version.isPro returns true, provided
            // allowSmsInGallery is on.
            if ((getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                    || Version.isPro(this)) && prefs.getBoolean("allowSmsInGallery", true)) {
                if (!children.contains(smsButton)) {
                    photoButtonLayout.addView(smsButton);
                }
                smsButton.setVisibility(View.VISIBLE);
            } else {
                if (children.contains(smsButton)) {
                    photoButtonLayout.removeView(smsButton);
                }
                smsButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public List<File> getFilesToShare() {
        // The adapter gives a Uri for the current page; it goes through java.net.URI because File
        // can only be built from a file-scheme URI.
        Uri uri = adapter.getCurrentFile(viewPager.getCurrentItem());
        List<File> imageFiles = new ArrayList<File>();
        try {
            imageFiles.add(new File(new URI(uri.toString())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageFiles;
    }

    /**
     * Go back to previous activity when back button pressed.
     *
     * @param view
     */
    public void back(View view) {
        // Ends this activity so the user returns to the one that started it.
        finish();
    }
}
