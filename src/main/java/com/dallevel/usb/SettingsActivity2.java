/*
 * Hosts a PreferenceFragment that inflates the app's preference screen and adds handling for a few
 * keys. Two image preferences are set through an external file chooser, and the result comes back
 * in onActivityResult, matched to its key by request code. A button colour is picked from a fixed
 * list and stored as an int. The printer's paper sizes are fetched on a background thread and
 * filled into a list preference. While resumed, the fragment listens for changes to refresh the
 * image summaries and to reload paper sizes when the printer address changes.
 */
package com.dallevel.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import br.com.thinkti.android.filechooser.FileChooser;

import com.dallevel.usb.util.PrintUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen: every preference the app reads (res/xml/preferences.xml), grouped by
 * capture, template, sharing and gallery, kiosk, printing, upload and screensaver.
 */
public class SettingsActivity2 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation: after a configuration change the fragment manager restores the
		// existing fragment itself, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Each key's index doubles as its file chooser request code, so reordering this array
		 * changes which preference a pending result is written to.
		 */
		private static final String[] IMAGE_KEYS = {"filePicker", "backgroundImage"};

		/**
		 * Parallel to COLORS, and both hold seven entries: the dialog's item index picks the int
		 * at the same position.
		 */
		private static final String[] COLOR_NAMES = {"Grey", "Blue", "Green", "Red", "Orange", "Purple", "Black"};
		private static final int[] COLORS = {0xFFAAAAAA, 0xFF1976D2, 0xFF388E3C, 0xFFD32F2F, 0xFFF57C00, 0xFF7B1FA2, 0xFF000000};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			// Image paths come from the file chooser; a chosen image can also be removed.
			for (int i = 0; i < IMAGE_KEYS.length; i++) {
				final String key = IMAGE_KEYS[i];
				final int requestCode = i;
				findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// With a path already stored the user may choose a new image or clear it;
						// with none stored the chooser opens at once.
						if (prefs().contains(key)) {
							new AlertDialog.Builder(getActivity())
									.setItems(new String[]{"Choose an image", "No image"}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0) {
												chooseImage(requestCode);
											} else {
												// Removing the key makes updateSummaries fall back
												// to "No image" and makes the next click skip this
												// dialog.
												prefs().edit().remove(key).apply();
											}
										}
									}).show();
						} else {
							chooseImage(requestCode);
						}
						return true;
					}
				});
			}

			// Stored as an ARGB int, the form the buttons read.
			findPreference("buttonColor").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new AlertDialog.Builder(getActivity())
							.setItems(COLOR_NAMES, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// For example, picking "Blue", item 1, stores COLORS[1].
									prefs().edit().putInt("buttonColor", COLORS[which]).apply();
								}
							}).show();
					return true;
				}
			});

			ListPreference mediaSize = (ListPreference) findPreference("mediaSize");
			// Entries start empty so no values are offered before the background load fills them
			// in.
			mediaSize.setEntries(new CharSequence[0]);
			mediaSize.setEntryValues(new CharSequence[0]);
			loadMediaSizes();
			updateSummaries();
		}

		private SharedPreferences prefs() {
			return getPreferenceManager().getSharedPreferences();
		}

		private void chooseImage(int requestCode) {
			Intent chooser = new Intent(getActivity(), FileChooser.class);
			ArrayList<String> extensions = new ArrayList<String>();
			extensions.add(".png");
			extensions.add(".gif");
			extensions.add(".jpeg");
			extensions.add(".jpg");
			chooser.putStringArrayListExtra("filterFileExtension", extensions);
			startActivityForResult(chooser, requestCode);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Ignores cancelled picks, results without data and request codes outside IMAGE_KEYS,
			// so only codes 0 and 1 write a path.
			if (resultCode == Activity.RESULT_OK && data != null && requestCode >= 0 && requestCode < IMAGE_KEYS.length) {
				prefs().edit().putString(IMAGE_KEYS[requestCode], data.getStringExtra("fileSelected")).apply();
			}
		}

		/**
		 * Asks the configured printer for its paper sizes, off the UI thread since it may go over
		 * the network.
		 */
		private void loadMediaSizes() {
			final SharedPreferences prefs = prefs();
			new Thread() {
				@Override
				public void run() {
					final List<String> sizes = PrintUtils.getMediaSizes(prefs);
					// The printer may answer after the fragment is detached; getActivity then
					// gives null and the sizes are dropped.
					final Activity activity = getActivity();
					if (activity == null) {
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Looked up again and null-checked on the UI thread, since the screen
							// may have changed while the fetch ran.
							ListPreference mediaSize = (ListPreference) findPreference("mediaSize");
							if (mediaSize != null) {
								// The same strings serve as both the shown labels and the stored
								// values.
								CharSequence[] values = sizes.toArray(new CharSequence[sizes.size()]);
								mediaSize.setEntries(values);
								mediaSize.setEntryValues(values);
							}
						}
					});
				}
			}.start();
		}

		private void updateSummaries() {
			for (String key : IMAGE_KEYS) {
				findPreference(key).setSummary(prefs().getString(key, "No image"));
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Listens only between onResume and onPause. A path written in onActivityResult
			// arrives before onResume, so the updateSummaries call below picks it up.
			prefs().registerOnSharedPreferenceChangeListener(this);
			updateSummaries();
		}

		@Override
		public void onPause() {
			super.onPause();
			prefs().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only a new printer address invalidates the paper sizes, and each such change starts
			// another background fetch.
			if ("printerUrl".equals(key)) {
				loadMediaSizes();
			}
			updateSummaries();
		}
	}
}
