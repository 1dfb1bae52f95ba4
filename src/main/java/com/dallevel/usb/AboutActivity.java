/*
 * Reads the installed version name of this package in onCreate and shows it in the aboutVersion
 * label. help and back take a View so they can serve as click handlers: help opens HelpActivity
 * and back closes this screen.
 */
package com.dallevel.usb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's name and version, with a way on to the help screen.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the label reads "Version ?" and the screen still opens.
			version = "?";
		}
		((TextView) findViewById(R.id.aboutVersion)).setText("Version " + version);
	}

	public void help(View view) {
		startActivity(new Intent(this, HelpActivity.class));
	}

	public void back(View view) {
		finish();
	}
}
