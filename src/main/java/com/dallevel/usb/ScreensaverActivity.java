/*
 * onCreate collects the album's photos once, and onResume starts the self-reposting nextSlide
 * runnable on the main-thread handler. onPause removes it, so slides only change while the screen
 * is visible, and a later resume starts again from the current index.
 */
package com.dallevel.usb;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Full-screen slideshow of the album's photos, newest first, started by StartScreensaverThread
 * after the booth has been idle. Any touch or key ends it and returns to the booth.
 */
public class ScreensaverActivity extends AbstractImmersiveActivity {

	/**
	 * Milliseconds each photo stays on screen.
	 */
	private static final int SLIDE_DURATION = 5000;

	private final Handler handler = new Handler();
	private final List<File> photos = new ArrayList<File>();
	private ImageView imageView;
	private int current = 0;

	private final Runnable nextSlide = new Runnable() {
		@Override
		public void run() {
			if (!photos.isEmpty()) {
				Picasso.with(ScreensaverActivity.this).load(photos.get(current)).fit().centerInside().into(imageView);
				// The index wraps around, so with three photos it goes 0, 1, 2, 0 and the show
				// repeats.
				current = (current + 1) % photos.size();
			}
			// Reposts itself even when the album holds no photos, so the loop keeps running until
			// onPause removes it.
			handler.postDelayed(this, SLIDE_DURATION);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		setContentView(imageView);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		File[] files = MainActivity.getAlbumStorageDir(prefs.getString("albumName", "SLR Booth"), prefs, this).listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName().toLowerCase();
				// Only names ending in .jpg or .jpeg are shown, so the animations the pager
				// adapter accepts are left out.
				if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
					photos.add(f);
				}
			}
		}
		Collections.sort(photos, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		startImmersive();
		// The first slide is posted instead of waiting, so a photo shows at once.
		handler.post(nextSlide);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(nextSlide);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the first finger down ends the show, and every touch is consumed.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			finish();
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		finish();
		return true;
	}
}
