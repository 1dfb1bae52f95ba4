/*
 * Small replacement for com.octopepper.apprate.AppRate (the AppRate library), which no registry
 * serves: only the members the app calls. It counts launches and days since the first launch in its
 * own SharedPreferences, records when the app has crashed, and once both minimums are met shows the
 * given dialog builder asking the user to rate the app in the store.
 */
package com.octopepper.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

public class AppRate {

	static final String PREFS_NAME = "apprate_prefs";
	static final String KEY_LAUNCH_COUNT = "launch_count";
	static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
	static final String KEY_DONT_SHOW = "dont_show_again";
	static final String KEY_CRASHED = "app_has_crashed";

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final Activity activity;
	private final SharedPreferences prefs;
	private long minDaysUntilPrompt = 0;
	private long minLaunchesUntilPrompt = 0;
	private boolean showIfHasCrashed = true;
	private AlertDialog.Builder dialogBuilder;

	public AppRate(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
		this.minDaysUntilPrompt = minDaysUntilPrompt;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
		this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean showIfHasCrashed) {
		this.showIfHasCrashed = showIfHasCrashed;
		return this;
	}

	public AppRate setCustomDialog(AlertDialog.Builder builder) {
		this.dialogBuilder = builder;
		return this;
	}

	/**
	 * Counts this launch and shows the dialog when the app has been used long and often enough,
	 * unless the user has already answered or the app has crashed (and that is not allowed).
	 */
	public void init() {
		installCrashHandler();

		if (prefs.getBoolean(KEY_DONT_SHOW, false))
			return;
		if (!showIfHasCrashed && prefs.getBoolean(KEY_CRASHED, false))
			return;

		long now = System.currentTimeMillis();
		long launches = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		if (firstLaunch == 0)
			firstLaunch = now;
		prefs.edit().putLong(KEY_LAUNCH_COUNT, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();

		if (launches >= minLaunchesUntilPrompt && now - firstLaunch >= minDaysUntilPrompt * DAY_MILLIS)
			showDialog();
	}

	private void installCrashHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof CrashRecorder)
			return;
		Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(prefs, current));
	}

	private void showDialog() {
		if (dialogBuilder == null)
			return;
		final AlertDialog dialog = dialogBuilder.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				remindLater();
			}
		});
		dialog.show();

		// The buttons exist once shown: the builder's own listeners are replaced by the rating actions.
		setButtonAction(dialog, AlertDialog.BUTTON_POSITIVE, new Runnable() {
			@Override
			public void run() {
				prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
				openStore();
			}
		});
		setButtonAction(dialog, AlertDialog.BUTTON_NEUTRAL, new Runnable() {
			@Override
			public void run() {
				remindLater();
			}
		});
		setButtonAction(dialog, AlertDialog.BUTTON_NEGATIVE, new Runnable() {
			@Override
			public void run() {
				prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
			}
		});
	}

	private void setButtonAction(final AlertDialog dialog, int which, final Runnable action) {
		Button button = dialog.getButton(which);
		if (button == null)
			return;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action.run();
				dialog.dismiss();
			}
		});
	}

	/** Starts counting again, so the dialog comes back after the same number of days and launches. */
	private void remindLater() {
		prefs.edit().putLong(KEY_LAUNCH_COUNT, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
	}

	private void openStore() {
		String packageName = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			} catch (ActivityNotFoundException ignored) {
			}
		}
	}

	/** Records that the app crashed, then hands the exception on to the previous handler. */
	private static class CrashRecorder implements Thread.UncaughtExceptionHandler {

		private final SharedPreferences prefs;
		private final Thread.UncaughtExceptionHandler next;

		CrashRecorder(SharedPreferences prefs, Thread.UncaughtExceptionHandler next) {
			this.prefs = prefs;
			this.next = next;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			prefs.edit().putBoolean(KEY_CRASHED, true).commit();
			if (next != null)
				next.uncaughtException(thread, throwable);
			else
				throwable.printStackTrace(); // as the thread group does when no handler is set
		}
	}
}
