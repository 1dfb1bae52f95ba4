/*
 * Tints the floating action button with the colour saved under "buttonColor" in default
 * SharedPreferences, grey when unset, keeps its icon white, and keeps it at 85% opacity except
 * while focused. Each constructor calls initColors, so the colour is read once at creation;
 * calling initColors again picks up a changed preference.
 */
package com.dallevel.usb.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class CustomizableFloatingActionButton extends FloatingActionButton {

	public CustomizableFloatingActionButton(Context context) {
		super(context);
		initColors();
	}

	public CustomizableFloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColors();
	}

	public CustomizableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initColors();
	}

	public void initColors(){
		// Every state gets the same colour, so the button looks the same whether enabled, disabled
		// or pressed.
		int[][] states = new int[][]{
				new int[] {android.R.attr.state_enabled}, // enabled
				new int[] {-android.R.attr.state_enabled}, // disabled
				new int[] {-android.R.attr.state_checked}, // unchecked
				new int[] { android.R.attr.state_pressed}  // pressed
		};

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		int defaultColor = 0xffaaaaaa;
		int color = prefs.getInt("buttonColor", defaultColor);

		int[] colors = new int[] {
				color,
				color,
				color,
				color
		};

		int[] iconColors = new int[] {
				Color.WHITE,
				Color.WHITE,
				Color.WHITE,
				Color.WHITE
		};

		ColorStateList foregroundColors = new ColorStateList(states, iconColors);
		ColorStateList backgroundColors = new ColorStateList(states, colors);

		// The icon drawable may be null when no image is set; the background is always tinted.
		if (getDrawable() != null) {
			DrawableCompat.setTintList(DrawableCompat.wrap(getDrawable()), foregroundColors);
		}
		DrawableCompat.setTintList(DrawableCompat.wrap(getBackground()), backgroundColors);

		setAlpha(0.85f);
		// Full opacity while focused, back to 0.85 when focus leaves.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
					setAlpha(1f);
				} else {
					setAlpha(0.85f);
				}
			}
		});
	}
}
