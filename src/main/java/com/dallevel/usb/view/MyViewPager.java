package com.dallevel.usb.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.dallevel.usb.FileImagePagerAdapter;

/**
 * ViewPager over the album's images that can delete the image on screen.
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Deletes the current page's file. The pager then shows the next image, or the previous one
	 * when the last was deleted.
	 */
	public void delete() {
		FileImagePagerAdapter adapter = (FileImagePagerAdapter) getAdapter();
		if (adapter != null) {
			int position = getCurrentItem();
			adapter.delete(position);
			setCurrentItem(Math.min(position, adapter.getCount() - 1), false);
		}
	}
}
