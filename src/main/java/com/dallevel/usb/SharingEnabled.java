/*
 * Base activity that offers SMS link, email, print, QR code, Twitter, Instagram and Facebook
 * sharing for whatever files a subclass returns from getFilesToShare. Each click handler reads
 * that list afresh. Every handler except smsClick checks connectivity first. Slow network work
 * runs in an AsyncTask that returns to the UI thread through runOnUiThread to swap the progress
 * dialog for a result dialog. The email and SMS dialogs share the editText, listView and
 * stringListAdapter fields, rebinding them to their own layout and list, so addEmail and
 * addPhoneNumber act on whichever dialog was built last. onCreate must run first because it sets
 * prefs and the callback manager.
 */
package com.dallevel.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.facebook.CallbackManager;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.nanohttpd.SlideshowServer;
import com.dallevel.usb.util.PhotoShareClient;
import com.dallevel.usb.util.PrintUtils;
import com.dallevel.usb.util.SmsService;
import com.dallevel.usb.util.SocialMediaUtils;
import com.dallevel.usb.view.ImmersiveAlertBuilder;
import com.dallevel.usb.view.ImmersiveProgressDialog;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SharingEnabled extends AbstractImmersiveActivity {

	/**
	 * Kept so that anonymous listeners and tasks can reach the activity without qualifying this.
	 */
	final Activity activity = this;

	private CallbackManager callbackManager;
	private ShareDialog shareDialog;

	private EditText editText;
	private ListView listView;
	private StringListAdapter stringListAdapter;
	/**
	 * Recipients collected by the open email dialog; cleared each time emailClick builds a new
	 * one.
	 */
	private ArrayList<String> emails = new ArrayList<String>();
	/**
	 * Recipients collected by the open SMS dialog; cleared each time the SMS dialog is built.
	 */
	private ArrayList<String> phoneNumbers = new ArrayList<String>();

	public abstract List<File> getFilesToShare();

	/**
	 * True as soon as any file name ends in "webp" or "gif"; an empty list gives false.
	 */
	public boolean isWebpSelected() {
		List<File> files = getFilesToShare();
		boolean isWebP = false;
		for (File _f : files) {
			if (_f.getName().endsWith("webp") || _f.getName().endsWith("gif")) {
				isWebP = true;
			}
		}
		return isWebP;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackManager = CallbackManager.Factory.create();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	SharedPreferences prefs;

	/**
	 * Counts a network that is still connecting as online; no active network gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Needs editText, listView and stringListAdapter bound by emailClick first, or the fields are
	 * null. Only addresses matching the platform email pattern are added, and the field is cleared
	 * after each one.
	 */
	public void addEmail(View view) {
		String email = editText.getEditableText().toString();
		if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emails.add(email);
			editText.setText("");
			stringListAdapter.notifyDataSetChanged();
			listView.invalidate();
		} else {
			Toast.makeText(this, "Invalid Email", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as addEmail, but it checks the platform phone pattern and fills phoneNumbers, so
	 * the SMS dialog must have bound the shared fields.
	 */
	public void addPhoneNumber(View view) {
		String number = editText.getEditableText().toString();
		if (Patterns.PHONE.matcher(number).matches()) {
			phoneNumbers.add(number);
			editText.setText("");
			stringListAdapter.notifyDataSetChanged();
			listView.invalidate();
		} else {
			Toast.makeText(this, "Invalid Phone Number", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uploads every file off the UI thread, then asks for numbers and texts the links.
	 * Connectivity is not checked up front, so a failed upload shows up only through the result of
	 * uploadFile.
	 */
	public void smsClick(View view) {
		final ProgressDialog dialog = ImmersiveProgressDialog.show(activity, getString(R.string.preparingSmsLink), getString(R.string.prepareSmsLinkDetails));

		final List<File> files = getFilesToShare();
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... arg) {
				final PhotoShareClient shareClient = new PhotoShareClient();
				// URLs are joined with single spaces, so two files give "url1 url2" in one
				// message.
				StringBuffer urlBuff = new StringBuffer();
				for (File f : files) {
					String url = shareClient.uploadFile(f, activity);
					url = PhotoShareClient.createUrl(url);
					if (urlBuff.length() > 0) {
						urlBuff.append(" ");
					}
					urlBuff.append(url);
				}
				final String url = urlBuff.toString();
				if (url != null && !url.isEmpty()) {
					// Dialogs must be built on the UI thread, so the rest is posted back from the
					// background task.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							final ImmersiveAlertBuilder alert = new ImmersiveAlertBuilder(activity);
							alert.setTitle(R.string.sendSMS);
							alert.setMessage(R.string.enterNumberForSMS);

							View dialogContent = getLayoutInflater().inflate(R.layout.phone, null);
							phoneNumbers.clear();
							stringListAdapter = new StringListAdapter(activity, phoneNumbers);

							editText = (EditText) dialogContent.findViewById(R.id.phoneText);
							editText.setOnFocusChangeListener(focusChangeListener);
							listView = (ListView) dialogContent.findViewById(R.id.phoneList);
							listView.setAdapter(stringListAdapter);

							alert.setView(dialogContent);
							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Text still in the field is sent without pattern checking,
									// then the listed numbers follow, comma-separated: typed "555"
									// with list ["123"] gives "555,123".
									StringBuilder numbers = new StringBuilder();
									String number = editText.getEditableText().toString();
									if (number != null && number.length() > 0) {
										numbers.append(number);
									}

									Iterator<String> it = phoneNumbers.iterator();
									while (it.hasNext()) {
										if (numbers.length() > 0) {
											numbers.append(",");
										}
										numbers.append(it.next());
									}
									final String phoneNo = numbers.toString();
									// SmsService.send runs on its own thread so the dialog click
									// returns at once.
									new Thread(new Runnable() {
										@Override
										public void run() {
											SmsService.send(activity, phoneNo, url);
										}
									}).start();
								}
							});

							alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							});
							// The progress dialog is dismissed only once the next dialog is ready,
							// so the user never sees a gap between them.
							dialog.dismiss();

							alert.show();
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Toast.makeText(activity, R.string.sharingLinkFailed, Toast.LENGTH_SHORT).show();
						}
					});
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Hides the soft keyboard when a field loses focus; the number dialog in printClick relies on
	 * this when focus moves to its OK button.
	 */
	protected OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	};

	public void emailClick(View view) {
		if (!isOnline()) {
			Toast.makeText(this, getString(R.string.error_network_down), Toast.LENGTH_SHORT).show();
			return;
		}

		final ImmersiveAlertBuilder alert = new ImmersiveAlertBuilder(this);
		alert.setTitle(getString(R.string.send_email_label));
		alert.setMessage(getString(R.string.email_address));

		View dialogContent = getLayoutInflater().inflate(R.layout.email, null);

		// Clearing and then rebuilding the adapter rebinds the shared fields to this dialog, so
		// addEmail now fills this list.
		emails.clear();
		stringListAdapter = new StringListAdapter(this, emails);

		editText = (EditText) dialogContent.findViewById(R.id.emailText);
		editText.setOnFocusChangeListener(focusChangeListener);
		listView = (ListView) dialogContent.findViewById(R.id.emailList);
		listView.setAdapter(stringListAdapter);

		alert.setView(dialogContent);
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				StringBuilder emailAddresses = new StringBuilder();
				String email = editText.getEditableText().toString();

				if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					emailAddresses.append(email);
				}

				Iterator<String> it = emails.iterator();
				while (it.hasNext()) {
					if (emailAddresses.length() > 0) {
						emailAddresses.append(",");
					}
					emailAddresses.append(it.next());
				}

				String emailToSend = emailAddresses.toString();

				// Absolute paths are passed rather than File objects, in the same order as
				// getFilesToShare.
				List<File> filesToShare = getFilesToShare();
				String[] filenames = new String[filesToShare.size()];
				for (int idx = 0; idx < filesToShare.size(); idx++) {
					filenames[idx] = filesToShare.get(idx).getAbsolutePath();
				}
				SocialMediaUtils.sendImageByEmail(filenames, prefs, emailToSend, activity);
			}
		});

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		alert.show();
	}

	public void printClick(View view) {
		if (!isOnline()) {
			Toast.makeText(this, getString(R.string.error_network_down), Toast.LENGTH_SHORT).show();
			return;
		}

		// Printing goes ahead on KitKat or later, or on older devices only when a printerUrl
		// preference exists.
		if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || prefs.contains("printerUrl"))) {
			Toast.makeText(this, getString(R.string.no_printer), Toast.LENGTH_SHORT).show();
			return;
		}

		final List<File> files = getFilesToShare();

		// When printerUrl is missing it defaults to "gcp", so on KitKat or later the system print
		// flow opens once per file and no copy count is asked for. Any other printerUrl value goes
		// to the dialog below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && prefs.getString("printerUrl", "gcp").equals("gcp")) {
			for (File file : files) {
				PrintHelper printHelper = new PrintHelper(activity);
				printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
				try {
					Uri imageUri = Uri.fromFile(file);
					printHelper.printBitmap(file.getName(), imageUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			final ImmersiveAlertBuilder alert = new ImmersiveAlertBuilder(this);
			alert.setTitle(getString(R.string.print_photo));
			alert.setMessage(getString(R.string.number_of_prints));
			final EditText input = new EditText(this);
			input.setOnFocusChangeListener(focusChangeListener);
			input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			input.setText("1");
			alert.setView(input);

			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// Input that does not parse, such as "abc", leaves one copy. "3" prints three
					// copies of each file, while "12" is refused.
					int numCopies = 1;
					try {
						numCopies = Integer.parseInt(input.getEditableText().toString());
					} catch (Exception e) {
					}
					if (numCopies < 10) {
						for (File file : files) {
							PrintUtils.printPhoto(file, prefs, numCopies, activity);
						}
						Toast.makeText(activity, getString(R.string.sent_to_printer), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, "Cannot print more than 10 copies", Toast.LENGTH_SHORT).show();
					}
				}
			});

			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});

			// The dialog is created first so its positive button can be fetched in onShow; before
			// it is shown that button does not exist yet.
			final AlertDialog alertDialog = alert.create();
			alertDialog.setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// Moving focus onto OK takes it off the EditText, which makes
					// focusChangeListener hide the keyboard.
					Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					button.setFocusable(true);
					button.setFocusableInTouchMode(true);
					button.requestFocus();
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Returns the dotted Wi-Fi address, or null if the bytes cannot form an address.
	 */
	public String getIpAddress() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		byte[] ipByteArray = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ip) : ip).toByteArray();
		String ipAddressString;
		try {
			ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
		} catch (UnknownHostException ex) {
			ipAddressString = null;
		}
		return ipAddressString;
	}

	/**
	 * Only the first file is shared; an empty list returns without any message.
	 */
	public void qrClick(View view) {
		if (!isOnline()) {
			Toast.makeText(this, getString(R.string.error_network_down), Toast.LENGTH_SHORT).show();
			return;
		}

		final List<File> files = getFilesToShare();
		if (files.isEmpty()) {
			return;
		}

		final ProgressDialog dialog = ImmersiveProgressDialog.show(activity, getString(R.string.mainQRTitle), getString(R.string.mainQRDesc));
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... arg) {

				// With localQrUrl set, nothing is uploaded and the code points at the first file
				// on the slideshow server at this device's Wi-Fi address and SlideshowServer.PORT.
				// Otherwise the file is uploaded and the returned URL is used.
				boolean local = prefs.getBoolean("localQrUrl", false);

				final PhotoShareClient shareClient = new PhotoShareClient();
				final String url;
				if (!local)
					url = shareClient.uploadFile(files.get(0), activity);
				else
					url = "http://" + getIpAddress() + ":" + SlideshowServer.PORT + "/" + files.get(0).getName();
				if (url != null && url != "") {

					// Each URL source has its own QR encoder, chosen by the same local flag.
					final Bitmap qr = local ? PhotoShareClient.encodeUrlAsQR(url) : PhotoShareClient.generateQR(url);

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							final ImmersiveAlertBuilder alert = new ImmersiveAlertBuilder(activity);
							alert.setTitle(getString(R.string.mainQRAlert));

							ImageView qrView = new ImageView(activity);
							qrView.setImageBitmap(qr);

							alert.setView(qrView);

							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							});
							dialog.dismiss();
							alert.show();
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Toast.makeText(activity, R.string.sharingLinkFailed, Toast.LENGTH_SHORT).show();
						}
					});
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Only the first file is sent, and only to the Twitter app.
	 */
	public void twitterClick(View view) {
		if (!isOnline()) {
			Toast.makeText(this, getString(R.string.error_network_down), Toast.LENGTH_SHORT).show();
			return;
		}
		List<File> files = getFilesToShare();
		if (files.isEmpty()) {
			Toast.makeText(this, "No file available to share", Toast.LENGTH_SHORT).show();
			return;
		}

		if (getPackageManager().getLaunchIntentForPackage("com.twitter.android") != null) {
			Intent tweetIntent = new Intent(Intent.ACTION_SEND);
			tweetIntent.setType("image/*");
			File file = files.get(0);

			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				tweetIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = FileProvider.getUriForFile(this, "com.dallevel.fileprovider", file);
				tweetIntent.setDataAndType(uri, "image/*");
				tweetIntent.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				uri = Uri.fromFile(file);
				tweetIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}

			// restrict the share to the Twitter app
			tweetIntent.setPackage("com.twitter.android");

			final PackageManager pm = activity.getPackageManager();
			// Picks the first matching activity whose class name contains "twitter" and targets it
			// explicitly. If none matches, the package restriction alone routes the intent.
			final List<ResolveInfo> matches = pm.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (final ResolveInfo info : matches) {
				if (info.activityInfo.name.contains("twitter")) {
					tweetIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					break;
				}
			}
			startActivity(tweetIntent);

		} else {
			Toast.makeText(this, R.string.twitterNotInstalled, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as twitterClick, but it sends the first file as JPEG to the Instagram app without
	 * choosing a particular activity.
	 */
	public void instagramClick(View view) {
		if (!isOnline()) {
			Toast.makeText(this, getString(R.string.error_network_down), Toast.LENGTH_SHORT).show();
			return;
		}
		List<File> files = getFilesToShare();
		if (files.isEmpty()) {
			Toast.makeText(this, "No file available to share", Toast.LENGTH_SHORT).show();
			return;
		}

		if (getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null) {
			Intent instagramIntent = new Intent(Intent.ACTION_SEND);
			instagramIntent.setType("image/jpeg");
			File file = files.get(0);

			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				instagramIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = FileProvider.getUriForFile(this, "com.dallevel.fileprovider", file);
				instagramIntent.setDataAndType(uri, "image/jpeg");
				instagramIntent.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				uri = Uri.fromFile(file);
				instagramIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}

			// set the Instagram package
			instagramIntent.setPackage("com.instagram.android");
			startActivity(instagramIntent);

		} else {
			Toast.makeText(this, R.string.instagramNotInstalled, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result on to the Facebook callback manager as well as to the
		// superclass.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Puts every file into one photo post as a file URI. Any error while building or showing the
	 * dialog is printed and ignored.
	 */
	public void facebookClick(View view) {
		if (!isOnline()) {
			Toast.makeText(this, getString(R.string.error_network_down), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			shareDialog = new ShareDialog(this);

			List<File> files = getFilesToShare();

			SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
			for (File file : files) {
				Uri uri = Uri.fromFile(file);
				SharePhoto photo = new SharePhoto.Builder().setImageUrl(uri).build();
				builder.addPhoto(photo);
			}

			shareDialog.show(builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
