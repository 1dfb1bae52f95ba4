package com.dallevel.usb.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * AlertDialog.Builder whose dialogs keep the system bars of an immersive activity hidden. The
 * dialog window is shown unfocusable, given the activity's system UI flags, and only then made
 * focusable, so showing it does not bring the bars back.
 */
public class ImmersiveAlertBuilder extends AlertDialog.Builder {

	private final Context context;

	public ImmersiveAlertBuilder(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public AlertDialog show() {
		AlertDialog dialog = create();
		showImmersive(dialog, context);
		return dialog;
	}

	static void showImmersive(Dialog dialog, Context context) {
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		if (context instanceof Activity) {
			flags = ((Activity) context).getWindow().getDecorView().getSystemUiVisibility();
		}

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.show();
		dialog.getWindow().getDecorView().setSystemUiVisibility(flags);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
