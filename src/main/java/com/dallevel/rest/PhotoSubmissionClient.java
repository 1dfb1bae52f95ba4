/*
 * Uploads, lists and deletes album photos on a REST endpoint through Retrofit, and builds a new
 * adapter with an SSL-configured OkHttp client on each call. syncAlbum asks the server which names
 * it already holds for the user and album. It then passes each local JPEG missing from that list
 * to uploadFile, which sends three resized copies and tags the user with an address from the
 * album's email list. Album settings come from the given SharedPreferences.
 */
package com.dallevel.rest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.dallevel.usb.MainActivity;
import com.dallevel.usb.util.BitmapUtils;
import com.dallevel.usb.util.SharedState;
import com.dallevel.usb.util.SocialMediaUtils;
import com.dallevel.usb.util.SslClientBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.seamless.util.io.IO;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

public class PhotoSubmissionClient {

	/**
	 * The dallevel.baseUrl system property overrides this endpoint.
	 */
	public static final String baseUrl = System.getProperty("dallevel.baseUrl", "https://api.service.example/rest");

	/**
	 * Maps each address in the album's email.lst to the first field of its line: the line
	 * "a,x@y,z@w" maps both addresses to "a". Lines without a comma are skipped, and for a
	 * duplicate address the line read last wins.
	 */
	public static Map<String, String> parseStoredEmails(SharedPreferences sp, Context context) {
		String albumName = sp.getString("albumName", "SLR Booth");
		File albumStorageDir = MainActivity.getAlbumStorageDir(albumName, sp, context);
		File emailStore = new File(albumStorageDir.getAbsolutePath()+"/email.lst");
		Set<String> lines = SocialMediaUtils.readFile(emailStore);
		Map<String,String> emails = new HashMap<String,String>();
		for (String line : lines) {
			String[] strings = line.split(",");
			if (strings.length > 1) {
				for (int i=1; i<strings.length; ++i) {
					emails.put(strings[i], strings[0]);
				}
			}
		}
		return emails;
	}

	/**
	 * Listing or folder errors are printed and end the sync quietly. A failed upload does not stop
	 * the loop, because uploadFile returns a status instead of throwing.
	 */
	public static void syncAlbum(SharedPreferences sp, Context context) {
		final PhotoSubmissionService submitter =
				new RestAdapter.Builder()
					.setEndpoint(baseUrl)
					.setClient(new OkClient(SslClientBuilder.createClient(context)))
					.setLogLevel(RestAdapter.LogLevel.BASIC)
					.build()
					.create(PhotoSubmissionService.class);

		String user = getUsername(SharedState.getActiveActivity());
		if (user == null)
			user = "UnknownUser";

		String albumName = sp.getString("albumName", "SLR Booth");
		Map<String,String> emails = parseStoredEmails(sp, context);
		try {
			List<String> results = submitter.doGet(user, albumName);
			File albumStorageDir = MainActivity.getAlbumStorageDir(albumName, sp, context);
			List<File> files = new ArrayList<File>();
			files.addAll(Arrays.asList(albumStorageDir.listFiles()));
			Collections.sort(files);
			for (File f : files) {
				if ((f.getName().toLowerCase().endsWith(".jpeg") || f.getName().toLowerCase().endsWith(".jpg"))) {
					// A file is uploaded only if its lower-cased name is absent from the server
					// list, so IMG_1.JPG is skipped when the list holds img_1.jpg.
					if (!results.contains(f.getName().toLowerCase())) {
						uploadFile(f, sp, context, emails.get(f.getName()));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the HTTP status of the submit call, or 500 if resizing or the request throws. With a
	 * logEmail the user field becomes user|email, for example a@b|c@d.
	 */
	public static int uploadFile(File file, SharedPreferences sp, Context context, String logEmail) {
		final PhotoSubmissionService submitter =
				new RestAdapter.Builder()
						.setEndpoint(baseUrl)
						.setClient(new OkClient(SslClientBuilder.createClient(context)))
						.setLogLevel(RestAdapter.LogLevel.BASIC)
						.build()
						.create(PhotoSubmissionService.class);

		String user = getUsername(SharedState.getActiveActivity());
		if (user == null)
			user = "UnknownUser";
		if (logEmail != null)
			user = user + "|" + logEmail;

		Response response;
		try {
			String displayname = sp.getString("displayName", "Unknown");
			String albumName = sp.getString("albumName", "SLR Booth");
			String albumPassword = sp.getString("albumPassword", null);
			// The 600x400 bytes go out as the thumb part, the 1800x1200 file as screen and the
			// 3600x2400 file as full. The files have fixed cache names and overwrite earlier
			// copies.
			File thumbnail = getSampledImageAsTempFile(file, 1800, 1200, "thumb", context);
			byte[] proof = getSampledImageAsBytes(file, 600, 400, context);
			File fullscreen = getSampledImageAsTempFile(file, 3600, 2400, "full", context);
			response = submitter.submitPhoto(file.getName(), displayname, user, albumName, albumPassword,
					new TypedByteArray("image/jpeg", proof), new TypedFile("image/jpeg", thumbnail),
					new TypedFile("image/jpeg", fullscreen));
		} catch (Exception ex) {
			ex.printStackTrace();
			return 500;
		}
		return response.getStatus();
	}

	/**
	 * Deletes by file name for this user and album and returns the HTTP status, or 500 on any
	 * exception. The username comes from the passed context.
	 */
	public static int deleteFile(File file, SharedPreferences sp, Context context) {
		final PhotoSubmissionService submitter =
				new RestAdapter.Builder()
						.setEndpoint(baseUrl)
						.setClient(new OkClient(SslClientBuilder.createClient(context)))
						.setLogLevel(RestAdapter.LogLevel.BASIC)
						.build()
						.create(PhotoSubmissionService.class);
		Response response;
		try {
			String albumName = sp.getString("albumName", "SLR Booth");
			response = submitter.deletePhoto(file.getName(), getUsername(context), albumName);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 500;
		}
		return response.getStatus();
	}

	/**
	 * A non-empty licenceEmail preference wins. Otherwise the first device account name is used,
	 * or UnknownUser if that is empty, so the result is never null.
	 */
	public static String getUsername(Context context) {
		String licenceEmail = PreferenceManager.getDefaultSharedPreferences(context).getString("licenceEmail", null);
		String username = null;
		if (licenceEmail != null && !"".equals(licenceEmail)) {
			return licenceEmail;
		}
		username = getEmail(context);
		if (username == null || "".equals(username))
			username = "UnknownUser";
		return username;
	}

	private static String getEmail(Context context) {
		AccountManager manager = AccountManager.get(context);
		Account account = getAccount(manager);

		// With no account the preference is read again; getUsername treats an empty one as none.
		if (account == null) {
			return PreferenceManager.getDefaultSharedPreferences(context).getString("licenceEmail", null);
		} else {
			return account.name;
		}
	}

	/**
	 * Prefers the first Google-type account, then the first account of any type, otherwise null.
	 */
	private static Account getAccount(AccountManager accountManager) {
		Account[] accounts = accountManager.getAccountsByType("com.google");
		Account account;
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			Account[] allAccounts = accountManager.getAccounts();
			if (allAccounts.length > 0) {
				account = allAccounts[0];
			} else {
				account = null;
			}
		}
		return account;
	}

	public static byte[] readFile(File file) {
		try {
			return IO.readBytes(file);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Decodes only the bounds first, then writes a resized JPEG at quality 85 to the cache
	 * directory under the given name. If anything throws, the original file is returned instead.
	 */
	public static File getSampledImageAsTempFile(File file, int width, int height, String name, Context context) {
		File tempFile;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int outWidth = options.outWidth;
		int outHeight = options.outHeight;
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		long available = rt.maxMemory() - used;
		// Assumes 4 bytes per pixel: a 6000x4000 source needs 96,000,000 bytes; if that exceeds
		// the free heap, the target becomes at most 3000x2000.
		long requiredBytes = outWidth * outHeight * 4;
		// Shrink to at most half the source size when the full bitmap would not fit in the remaining heap
		if (requiredBytes > available) {
			width = Math.min(width, outWidth / 2);
			height = Math.min(height, outHeight / 2);
		}
		tempFile = new File(context.getCacheDir(), name);
		Bitmap outBmp = null;
		try {
			outBmp = BitmapUtils.memoryEfficientResize(file, width, height);
			try (FileOutputStream out = new FileOutputStream(tempFile)) {
				outBmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
				out.flush();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return file;
		} finally {
			// The bitmap is recycled even when writing fails, then a collection is requested
			// before the next large resize.
			if (outBmp != null) {
				outBmp.recycle();
				System.gc();
			}
		}
		return tempFile;
	}

	/**
	 * Downsamples to the given bounds and compresses the result to JPEG bytes at quality 85. The
	 * bitmap is recycled afterwards, and a flush error is only printed.
	 */
	public static byte[] getSampledImageAsBytes(File file, int width, int height, Context context) {
		Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(file, width, height, true, context);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
		try {
			outStream.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			bmp.recycle();
		}
		return outStream.toByteArray();
	}
}
