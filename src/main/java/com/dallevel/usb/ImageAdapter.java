/*
 * Supplies the gallery grid with square thumbnail cards for the image files in the album
 * directory, and records which files the user has checked. init() lists the files and sorts them
 * newest first. getView builds or recycles a CardView holding an image view and a checkbox,
 * loading still images with Picasso and webp/gif files with Fresco with autoplay turned on. Each
 * checkbox change updates the shared selection set and tells the owning ImagePagerActivity whether
 * anything is selected; the activity reads the set through getSelectedFiles. Callers must call
 * init() again and notify the adapter to pick up new files, as onResume does.
 */
package com.dallevel.usb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageAdapter extends BaseAdapter {
    private ImagePagerActivity mContext;
    private List<File> images;
    SharedPreferences prefs;
    /**
     * Selection is keyed by File, not by position, so it survives the re-sort in init(); init()
     * never clears it.
     */
    private Set<File> selectedImages = new HashSet<>();

    public ImageAdapter(ImagePagerActivity c, SharedPreferences prefs) {
        mContext = c;
        this.prefs = prefs;
        init();
    }

    public void init() {
        // The album name preference picks the directory. It is created if absent so that listFiles
        // below has a directory to read; if listing still fails, listFiles returns null and the
        // resulting exception lands in the catch, leaving images empty.
        File dir = MainActivity.getAlbumStorageDir(prefs.getString("albumName", "SLR Booth"), prefs, mContext);
        // A fresh list on each call, so repeated init() calls replace the contents rather than
        // append to them.
        images = new ArrayList<>();
        if(!dir.exists())
            dir.mkdirs();
        try {
            for(File f : dir.listFiles()) {
                // jpg, jpeg and webp may appear anywhere in the lowercased name, while gif must
                // end the name as written, case included.
                if (f.getName().toLowerCase().contains("jpg") || f.getName().toLowerCase().contains("jpeg") || f.getName().toLowerCase().contains("webp") || f.getName().endsWith("gif")) {
                    images.add(f);
                }
            }
        } catch(Exception e) {
            // Any files added before the exception stay in the list and are still sorted below.
            Toast.makeText(mContext, "Unable to load gallery: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Comparing f2 with f1 sorts by lastModified descending, so position 0 is the
                // newest file.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the selection;
     * its order follows the HashSet, not the grid.
     */
    public List<File> getSelectedFiles() {
        List<File> selected = new ArrayList<File>();
        selected.addAll(selectedImages);

        return selected;
    }

    /**
     * Finds the smallest lastModified time and formats it as a locale date. The -1 start value
     * means none seen yet, so the first file always sets it.
     */
    public String getEarliestDate() {
        long earliest = -1;

        for(File f : images) {
            long lastModified = f.lastModified();
            if(earliest == -1 || lastModified < earliest) {
                earliest = lastModified;
            }
        }

        return SimpleDateFormat.getDateInstance().format(new Date(earliest));
    }

    public int getCount() {
        return images != null ? images.size() : 0;
    }

    /**
     * Items are addressed by position only; the click handler passes the position itself to
     * GalleryActivity.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView = null;

        // Cells are one fifth of the screen width. For example, 1080 px gives 216 px squares, and
        // 206 px Picasso bitmaps after the 10 px taken off below.
        final int width = parent.getResources().getDisplayMetrics().widthPixels;

        CardView card = null;
        // A case-sensitive suffix check; these files go through Fresco so their animations can
        // play.
        final boolean isAnim = images.get(position).getName().endsWith("webp") || images.get(position).getName().endsWith("gif");

        if (convertView == null) {  // if it's not recycled, initialize some attributes
            card = new CardView(mContext);
            card.setRadius(4);
            card.setFocusable(false);
            card.setContentPadding(2, 2, 2, 2);

            if(isAnim) {
                imageView = new SimpleDraweeView(mContext);
            } else {
                imageView = new ImageView(mContext);
            }
            imageView.setLayoutParams(new AbsListView.LayoutParams(width/5, width/5));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setId(R.id.imageView);

            card.addView(imageView);

            CheckBox c = new CheckBox(mContext);
            c.setId(R.id.checkbox);
            c.setFocusable(false);

            card.addView(c);
        } else {
            // A recycled card already holds an image view and a checkbox under the same ids, so
            // only the lookups below are needed.
            card = (CardView) convertView;
        }

        imageView = (ImageView) card.findViewById(R.id.imageView);

        // A recycled card may hold a plain ImageView from a still image, but animated files need a
        // SimpleDraweeView, so the old view is swapped out. The reverse is not swapped; the
        // Picasso branch loads into whatever ImageView is present.
        if(isAnim && !(imageView instanceof SimpleDraweeView)) {
            card.removeView(imageView);
            imageView = new SimpleDraweeView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(width/5, width/5));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setId(R.id.imageView);

            card.addView(imageView);
        }

        // Listeners are set again on every call because a recycled card still carries the handlers
        // of its previous position.
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GalleryActivity.class);
                intent.putExtra("index", position);
                mContext.startActivity(intent);
            }
        });

        CheckBox c = (CheckBox) card.findViewById(R.id.checkbox);
        // Set before setChecked below, so restoring the recycled box's state runs this listener
        // for the current position; the old listener would add or remove the previous file
        // instead.
        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    selectedImages.add(images.get(position));
                } else {
                    selectedImages.remove(images.get(position));
                }

                // Lets the activity show or hide its share buttons as the set goes from empty to
                // non-empty and back.
                mContext.setItemsAreSelected(!selectedImages.isEmpty());
            }
        });

        // If this changes the box state, the listener runs with isChecked equal to membership, so
        // the set stays the same but the activity is still notified.
        c.setChecked(selectedImages.contains(images.get(position)));

        setColor(c);

        if(isAnim) {
            GenericDraweeHierarchyBuilder builder =
                    GenericDraweeHierarchyBuilder.newInstance(mContext.getResources())
                            .setPlaceholderImage(R.drawable.placeholder);

            ((SimpleDraweeView)imageView).setHierarchy(builder.build());

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setMaxWidth(width/5);
            imageView.setMaxHeight(width/5);

            // Decoding at cell size keeps the memory held by animated thumbnails small.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(UriUtil.getUriForFile(images.get(position)))
                    .setResizeOptions(new ResizeOptions(width/5, width/5))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setAutoPlayAnimations(true)
                    .setImageRequest(request)
                    .build();
            ((SimpleDraweeView)imageView).setController(controller);
        } else {
            // Clears any image left from the recycled cell before Picasso's asynchronous load
            // finishes; load failures show the red mark drawable.
            imageView.setImageResource(R.drawable.placeholder);
            RequestCreator creator = Picasso.with(mContext)
                    .load(images.get(position))
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.xmark_red);

            // reduce size of thumbnail in memory
            creator.resize(width / 5 - 10, width / 5 - 10)
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .into(imageView);
        }

        return card;
    }

    private void setColor(CheckBox c) {
        // getButtonDrawable exists only from API 23, so older devices keep the default tint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        int checkedColor = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("buttonColor", 0xFFAAAAAA);

        // Every listed state maps to the same preference color, so the box tint looks the same
        // whether checked, unchecked or pressed.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{

                        new int[]{android.R.attr.state_enabled}, //enabled
                        new int[]{-android.R.attr.state_enabled}, //disabled
                        new int[]{-android.R.attr.state_checked}, //unchecked
                        new int[]{android.R.attr.state_pressed}  //pressed

                },
                new int[]{
                        checkedColor,
                        checkedColor,
                        checkedColor,
                        checkedColor,
                }
        );

        Drawable buttonDrawable = DrawableCompat.wrap(c.getButtonDrawable());
        DrawableCompat.setTintList(buttonDrawable, colorStateList);
    }
}
