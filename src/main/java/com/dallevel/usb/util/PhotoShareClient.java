package com.dallevel.usb.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.dallevel.rest.PhotoShareService;
import com.dallevel.rest.PhotoSubmissionClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Share links for photos: a photo is stored on the web service, and its share page link is
 * sent by SMS or shown as a QR code.
 */
public class PhotoShareClient {

	private static final int QR_SIZE = 512;

	static PhotoShareService createService(Context context) {
		return new RestAdapter.Builder()
				.setEndpoint(PhotoSubmissionClient.baseUrl)
				.setClient(new OkClient(SslClientBuilder.createClient(context)))
				.setLogLevel(RestAdapter.LogLevel.BASIC)
				.build()
				.create(PhotoShareService.class);
	}

	/**
	 * Uploads the photo (downsized to at most 1800x1200) and returns its share id, or null when
	 * the upload fails.
	 */
	public String uploadFile(File file, Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			File upload = PhotoSubmissionClient.getSampledImageAsTempFile(file, 1800, 1200, "share", context);
			Response response = createService(context).sharePhoto(PhotoSubmissionClient.getUsername(context),
					prefs.getString("albumName", "SLR Booth"), new TypedFile("image/jpeg", upload));
			InputStream in = response.getBody().in();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > -1) {
				body.write(buf, 0, n);
			}
			in.close();
			String id = body.toString("UTF-8").trim();
			return id.isEmpty() ? null : id;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * The share page link for an id from uploadFile; empty when there is no id.
	 */
	public static String createUrl(String id) {
		if (id == null || id.isEmpty()) {
			return "";
		}
		return PhotoSubmissionClient.baseUrl + "/share/" + id;
	}

	/**
	 * The QR code of the share page link for an id from uploadFile.
	 */
	public static Bitmap generateQR(String id) {
		return encodeUrlAsQR(createUrl(id));
	}

	/**
	 * A black on white QR code of the text, or null if it cannot be encoded.
	 */
	public static Bitmap encodeUrlAsQR(String url) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
