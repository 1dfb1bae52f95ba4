package com.dallevel.usb.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;

/**
 * Decoding and scaling of photos without loading more pixels than the asked size needs.
 */
public class BitmapUtils {

	// "highQuality" decodes photos with 8 bits per channel; otherwise they take half the memory
	// as RGB_565 (images with alpha are still decoded with it).
	private static boolean highQuality = false;

	public static void setHighQuality(boolean highQuality) {
		BitmapUtils.highQuality = highQuality;
	}

	/**
	 * Full colour, unscaled by screen density, so template images keep their pixel sizes.
	 */
	public static BitmapFactory.Options getDefaultOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inScaled = false;
		return options;
	}

	/**
	 * Half the memory of getDefaultOptions, for images shown as they are.
	 */
	public static BitmapFactory.Options getFastOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inScaled = false;
		return options;
	}

	private static BitmapFactory.Options getPhotoOptions() {
		return highQuality ? getDefaultOptions() : getFastOptions();
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight.
	 */
	private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap decodeBitmapFromFile(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath(), getDefaultOptions());
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = getDefaultOptions();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Decodes the file sampled down, turns it upright by its EXIF orientation when asked, and
	 * scales it to cover reqWidth x reqHeight with its aspect ratio kept.
	 */
	public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight, boolean rotateByExif, Context context) {
		int rotation = rotateByExif ? getExifRotation(file) : 0;
		String path = file.getAbsolutePath();
		BitmapFactory.Options options = getPhotoOptions();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (rotation == 90 || rotation == 270) {
			options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqHeight, reqWidth);
		} else {
			options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bitmap = replace(bitmap, Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
		}
		return replace(bitmap, scaleToMinSize(bitmap, reqWidth, reqHeight));
	}

	private static int getExifRotation(File file) {
		try {
			int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (Exception ex) {
			return 0;
		}
	}

	public static Bitmap memoryEfficientResize(File file, int width, int height) {
		BitmapFactory.Options options = getPhotoOptions();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		setResizeSampleSize(options, width, height);
		return fitInside(BitmapFactory.decodeFile(file.getAbsolutePath(), options), width, height);
	}

	public static Bitmap memoryEfficientResize(byte[] data, int width, int height) {
		BitmapFactory.Options options = getPhotoOptions();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		setResizeSampleSize(options, width, height);
		return fitInside(BitmapFactory.decodeByteArray(data, 0, data.length, options), width, height);
	}

	/**
	 * The box width x height is taken in either orientation: the long side of the image is
	 * matched with the long side of the box.
	 */
	private static void setResizeSampleSize(BitmapFactory.Options options, int width, int height) {
		int longSide = Math.max(width, height);
		int shortSide = Math.min(width, height);
		if (options.outWidth >= options.outHeight) {
			options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, longSide, shortSide);
		} else {
			options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, shortSide, longSide);
		}
		options.inJustDecodeBounds = false;
	}

	private static Bitmap fitInside(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		int longSide = Math.max(width, height);
		int shortSide = Math.min(width, height);
		float scale = Math.min((float) longSide / Math.max(bitmap.getWidth(), bitmap.getHeight()),
				(float) shortSide / Math.min(bitmap.getWidth(), bitmap.getHeight()));
		if (scale >= 1) {
			return bitmap;
		}
		return replace(bitmap, Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true));
	}

	/**
	 * Scales the bitmap so that it covers width x height with its aspect ratio kept: one side
	 * matches and the other is at least as long.
	 */
	public static Bitmap scaleToMinSize(Bitmap bitmap, int width, int height) {
		float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int newWidth = Math.max(width, Math.round(bitmap.getWidth() * scale));
		int newHeight = Math.max(height, Math.round(bitmap.getHeight() * scale));
		if (newWidth == bitmap.getWidth() && newHeight == bitmap.getHeight()) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * Scales to cover width x height, then crops the centre to exactly that size.
	 */
	public static Bitmap scaleAndCrop(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		Bitmap scaled = scaleToMinSize(bitmap, width, height);
		return Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);
	}

	private static Bitmap replace(Bitmap old, Bitmap bitmap) {
		if (old != bitmap) {
			old.recycle();
		}
		return bitmap;
	}
}
