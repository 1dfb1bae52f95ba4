package com.dallevel.usb;

import android.app.Activity;
import android.view.View;

import com.dallevel.usb.util.SharedState;

/**
 * Base for the booth screens that run full screen with the system bars hidden. The resumed
 * activity is published through SharedState for the code that has no activity of its own.
 */
public abstract class AbstractImmersiveActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		SharedState.setActiveActivity(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Dialogs and other windows take focus, so immersive mode is set again when focus returns.
		if (hasFocus) {
			startImmersive();
		}
	}

	public void startImmersive() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}
