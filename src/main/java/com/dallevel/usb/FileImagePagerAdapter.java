package com.dallevel.usb;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.dallevel.usb.view.MyViewPager;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Pager adapter over the image files in the album folder, one full-screen page per file. The
 * files are picked and ordered (newest first) as in ImageAdapter, so a grid position is also a
 * page index.
 */
public class FileImagePagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<File> images = new ArrayList<File>();

    public FileImagePagerAdapter(SharedPreferences prefs, MyViewPager viewPager) {
        context = viewPager.getContext();
        File dir = MainActivity.getAlbumStorageDir(prefs.getString("albumName", "SLR Booth"), prefs, context);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().toLowerCase().contains("jpg") || f.getName().toLowerCase().contains("jpeg") || f.getName().toLowerCase().contains("webp") || f.getName().endsWith("gif")) {
                    images.add(f);
                }
            }
        }
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });
    }

    public String getCurrentFilePath(int position) {
        return images.get(position).getAbsolutePath();
    }

    /**
     * A file: Uri of the page's image, or null when there is no such page.
     */
    public Uri getCurrentFile(int position) {
        if (position < 0 || position >= images.size()) {
            return null;
        }
        return Uri.fromFile(images.get(position));
    }

    /**
     * Deletes the page's file from the album and drops the page. The rescan lets gallery apps
     * drop the file too.
     */
    public void delete(int position) {
        if (position < 0 || position >= images.size()) {
            return;
        }
        File file = images.remove(position);
        file.delete();
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page is rebuilt after a delete, since the pages after it move down by one.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        File file = images.get(position);
        ImageView imageView;
        // Animations load through Fresco, which plays them; still images through Picasso.
        if (file.getName().endsWith("webp") || file.getName().endsWith("gif")) {
            SimpleDraweeView drawee = new SimpleDraweeView(context);
            drawee.setController(Fresco.newDraweeControllerBuilder()
                    .setAutoPlayAnimations(true)
                    .setUri(UriUtil.getUriForFile(file))
                    .build());
            imageView = drawee;
        } else {
            imageView = new ImageView(context);
            Picasso.with(context)
                    .load(file)
                    .fit()
                    .centerInside()
                    .error(R.drawable.xmark_red)
                    .into(imageView);
        }
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
