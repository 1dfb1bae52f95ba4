package com.dallevel.usb.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Indeterminate, non-cancelable progress dialog shown like ImmersiveAlertBuilder's dialogs, so the
 * system bars stay hidden while it is up.
 */
public class ImmersiveProgressDialog extends ProgressDialog {

	public ImmersiveProgressDialog(Context context) {
		super(context);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
		ImmersiveProgressDialog dialog = new ImmersiveProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		ImmersiveAlertBuilder.showImmersive(dialog, context);
		return dialog;
	}
}
