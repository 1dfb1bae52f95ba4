/*
 * Shows the album as a grid of thumbnails backed by ImageAdapter, with the album name, photo count
 * and earliest date above it. A row of share and delete buttons appears once any thumbnail is
 * checked. The adapter calls setItemsAreSelected on each checkbox change; that shows the row and
 * then reconciles each button against preferences, device features and the current selection.
 * D-pad and gamepad keys move a highlighted cell, open it in GalleryActivity or toggle its
 * checkbox. onResume reloads the file list, and getFilesToShare returns the current selection.
 */
package com.dallevel.usb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dallevel.usb.util.Version;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImagePagerActivity extends SharingEnabled {
    private GridView gridview;
    private ImageAdapter adapter;
    private TextView albumName;
    private TextView numPhotos;
    private TextView albumDate;
    private LinearLayout photoButtonLayout;
    private FloatingActionButton facebookButton;
    private FloatingActionButton twitterButton;
    private FloatingActionButton instagramButton;
    private FloatingActionButton emailButton;
    private FloatingActionButton deleteButton;
    private FloatingActionButton printButton;
    private FloatingActionButton qrButton;
    private FloatingActionButton smsButton;
    private FloatingActionButton backButton;
    /**
     * Lets the anonymous listeners reach the activity without qualifying this.
     */
    private ImagePagerActivity activity = this;
    /**
     * Grid position last highlighted by key navigation, set to -1 when nothing is selected; the
     * select/enter key handler opens this index.
     */
    private int selectedItemIndex = 0;

    /**
     * Called by ImageAdapter on every checkbox change. INVISIBLE keeps the row's space in the
     * layout instead of collapsing it.
     */
    public void setItemsAreSelected(boolean selected) {
        photoButtonLayout.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        hideDeleteIfNoImages();
    }

    /**
     * Taken once at the start of hideDeleteIfNoImages; the membership checks there test against
     * this snapshot.
     */
    private Set<View> getChildren(LinearLayout layout) {
        Set<View> children = new HashSet<>();

        for (int i = 0; i < layout.getChildCount(); i++)
            children.add(layout.getChildAt(i));

        return children;
    }

    /**
     * Besides the delete button, this decides every share button. Each follows one pattern: when
     * disallowed it is removed from the row and made invisible, so the LinearLayout closes the
     * gap; when allowed it is appended if missing and shown. Re-added buttons go to the end of the
     * row, so their order can differ from the layout file.
     */
    private void hideDeleteIfNoImages() {
        Set<View> children = getChildren(photoButtonLayout);
        // Several routes below accept only one file, so a selection of two or more hides them.
        boolean hasMultipleSelection = adapter.getSelectedFiles().size() > 1;


        // if there are no images, disable these controls
        if(adapter.getCount() == 0) {
            // show toast letting user know no images were found
            Toast.makeText(this, getString(R.string.no_images_found),Toast.LENGTH_SHORT).show();
            // With no images the buttons are only hidden, not removed; deleteButton is changed
            // only in this branch.
            deleteButton.setVisibility(View.INVISIBLE);
            facebookButton.setVisibility(View.INVISIBLE);
            printButton.setVisibility(View.INVISIBLE);
            twitterButton.setVisibility(View.INVISIBLE);
            emailButton.setVisibility(View.INVISIBLE);
            instagramButton.setVisibility(View.INVISIBLE);
            smsButton.setVisibility(View.INVISIBLE);
            qrButton.setVisibility(View.INVISIBLE);
        } else {
            // Facebook depends only on its preference, whatever the selection size.
            if(!prefs.getBoolean("allowFacebookInGallery", true)) {
                if(children.contains(facebookButton))
                    photoButtonLayout.removeView(facebookButton);
                facebookButton.setVisibility(View.INVISIBLE);
            } else {
                if (!children.contains(facebookButton))
                    photoButtonLayout.addView(facebookButton);
                facebookButton.setVisibility(View.VISIBLE);
            }

            // Shown for zero or one selected file; the row itself is invisible when nothing is
            // selected.
            if (prefs.getBoolean("allowQRInGallery", true) && !hasMultipleSelection) {
                if (!children.contains(qrButton))
                    photoButtonLayout.addView(qrButton);
                qrButton.setVisibility(View.VISIBLE);
            } else {
                if (children.contains(qrButton))
                    photoButtonLayout.removeView(qrButton);
                qrButton.setVisibility(View.INVISIBLE);
            }

            // Twitter also needs a stored token, so it stays hidden until that preference key
            // exists.
            if (!prefs.contains("twitter_token") || !prefs.getBoolean("allowTwitterInGallery", true) || hasMultipleSelection || isWebpSelected()) {
                if (children.contains(twitterButton))
                    photoButtonLayout.removeView(twitterButton);
                twitterButton.setVisibility(View.INVISIBLE);
            } else {
                if (!children.contains(twitterButton))
                    photoButtonLayout.addView(twitterButton);
                twitterButton.setVisibility(View.VISIBLE);
            }

            // The platform print framework arrived in API 19, so older devices offer printing only
            // when a printer URL is configured.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !prefs.contains("printerUrl")) || !prefs.getBoolean("allowPrintInGallery", true) || isWebpSelected()) {
                if (children.contains(printButton))
                    photoButtonLayout.removeView(printButton);
                printButton.setVisibility(View.INVISIBLE);
            } else {
                if (!children.contains(printButton))
                    photoButtonLayout.addView(printButton);
                printButton.setVisibility(View.VISIBLE);
            }

            // Email stays available if an email user is stored or usePhotosEmail is true, which is
            // its default.
            if ((!prefs.contains("emailUser") && !prefs.getBoolean("usePhotosEmail", true)) || !prefs.getBoolean("allowEmailInGallery", true)) {
                if (children.contains(emailButton))
                    photoButtonLayout.removeView(emailButton);
                emailButton.setVisibility(View.INVISIBLE);
            } else {
                if (!children.contains(emailButton))
                    photoButtonLayout.addView(emailButton);
                emailButton.setVisibility(View.VISIBLE);
            }

            // hide Instagram button if the app isn't installed or the user disabled it
            if (getPackageManager().getLaunchIntentForPackage("com.instagram.android") == null || !prefs.getBoolean("allowInstagramInGallery", true) || hasMultipleSelection || isWebpSelected()) {
                if (children.contains(instagramButton))
                    photoButtonLayout.removeView(instagramButton);
                instagramButton.setVisibility(View.INVISIBLE);
            } else {
                if (!children.contains(instagramButton))
                    photoButtonLayout.addView(instagramButton);
                instagramButton.setVisibility(View.VISIBLE);
            }

            // hide SMS button if device has no telephony hardware or the user disabled it
            if ((!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && !Version.isPro(this)) || !prefs.getBoolean("allowSmsInGallery", true)) {
                // Reached when telephony is missing and Version.isPro returned false, or when the
                // preference is off.
                if (children.contains(smsButton))
                    photoButtonLayout.removeView(smsButton);
                smsButton.setVisibility(View.INVISIBLE);
            } else {
                if (!children.contains(smsButton))
                    photoButtonLayout.addView(smsButton);
                smsButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fresco must be initialized before any SimpleDraweeView is created, and the adapter
        // creates them for animated files.
        Fresco.initialize(this);

        setContentView(R.layout.activity_image_pager);

        gridview = (GridView) findViewById(R.id.gridview);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The constructor already runs init(), so the count used below is available right away.
        adapter = new ImageAdapter(this, prefs);
        gridview.setAdapter(adapter);

        gridview.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Select, Enter or gamepad A on key release opens the highlighted cell.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT ||
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                                event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    Intent intent = new Intent(activity, GalleryActivity.class);
                    intent.putExtra("index", selectedItemIndex);
                    activity.startActivity(intent);
                    return true;
                }

                // Space or gamepad X on release toggles the highlighted cell's checkbox; the
                // adapter's listener then updates the selection and the button row.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_SPACE ||
                        event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X) &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    if(gridview.getSelectedView() != null) {
                        CheckBox cb = (CheckBox) gridview.getSelectedView().findViewById(R.id.checkbox);
                        if (cb != null)
                            cb.setChecked(!cb.isChecked());
                    }
                    return true;
                }

                // Consuming the matching key-down keeps that press from reaching the grid's
                // default key handling.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_SPACE ||
                        event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X) &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {

                    return true;
                }

                return false;
            }
        });

        // Dims the highlighted cell to half opacity and restores the previous one to full.
        gridview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private View lastView;

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(lastView != null)
                    lastView.setAlpha(1.0f);
                v.setAlpha(0.5f);
                lastView = v;
                selectedItemIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if(lastView != null)
                    lastView.setAlpha(1.0f);
                lastView = null;
                selectedItemIndex = -1;
            }
        });



        if(gridview.getAdapter().getCount() == 0) {
            // show toast letting user know no images were found
            Toast.makeText(this, getString(R.string.no_images_found),Toast.LENGTH_SHORT).show();
        }



        albumName = (TextView) findViewById(R.id.album_text);
        numPhotos = (TextView) findViewById(R.id.photo_count_text);
        albumDate = (TextView) findViewById(R.id.date_text);

        albumName.setText(prefs.getString("albumName", "SLR Booth"));
        numPhotos.setText(adapter.getCount() + " " + getString(R.string.photos));
        albumDate.setText(adapter.getEarliestDate());

        photoButtonLayout = (LinearLayout) findViewById(R.id.photoButtonLayout);
        // Hidden until the first checkbox change calls setItemsAreSelected.
        photoButtonLayout.setVisibility(View.INVISIBLE);

        facebookButton = (FloatingActionButton) findViewById(R.id.fbButton);
        printButton = (FloatingActionButton) findViewById(R.id.printButton);
        twitterButton = (FloatingActionButton) findViewById(R.id.twitterButton);
        emailButton = (FloatingActionButton) findViewById(R.id.emailButton);
        qrButton = (FloatingActionButton) findViewById(R.id.qrButton);
        instagramButton = (FloatingActionButton) findViewById(R.id.instagramButton);
        deleteButton = (FloatingActionButton) findViewById(R.id.deleteButton);
        smsButton = (FloatingActionButton) findViewById(R.id.smsButton);
        backButton = (FloatingActionButton) findViewById(R.id.backButton);

        // Initial focus goes to the back button rather than the grid.
        backButton.requestFocus();
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // init() runs here as well as in the constructor, so on first start the directory is
        // listed twice; later calls pick up files added while the activity was paused. The text
        // views used here are assigned in onCreate, which runs before onResume.
        adapter.init();
        adapter.notifyDataSetChanged();
        numPhotos.setText(adapter.getCount() + " " + getString(R.string.photos));
        albumDate.setText(adapter.getEarliestDate());
    }

    @Override
    public List<File> getFilesToShare() {
        // A fresh list of the checked files from the adapter.
        return adapter.getSelectedFiles();
    }
}
