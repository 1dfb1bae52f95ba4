package com.dallevel.usb.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Chroma key for captured photos: green pixels are replaced by the background, with the same
 * key colour, threshold (0.4) and smoothing (0.13) as the GPUImage chroma key filter that the
 * live view uses, so the photo matches the preview.
 */
public class FakeGreenScreen {

	private static final float THRESHOLD = 0.4f;
	private static final float SMOOTHING = 0.13f;
	// Cr and Cb of pure green (0, 1, 0).
	private static final float KEY_CR = 0.7132f * -0.5866f;
	private static final float KEY_CB = 0.5647f * -0.5866f;

	private Bitmap background;

	public FakeGreenScreen(Context context) {
	}

	public void setBackgroundBitmap(Bitmap background) {
		this.background = background;
	}

	/**
	 * Returns a new bitmap: the photo blended over the background (scaled to the photo's size)
	 * by how far each pixel's colour lies from green. Without a background the photo is returned.
	 */
	public Bitmap replaceBackgroundGPUImage(Bitmap photo) {
		if (background == null) {
			return photo;
		}
		int width = photo.getWidth();
		int height = photo.getHeight();
		int[] pixels = new int[width * height];
		int[] bgPixels = new int[width * height];
		photo.getPixels(pixels, 0, width, 0, 0, width, height);
		Bitmap bg = Bitmap.createScaledBitmap(background, width, height, true);
		bg.getPixels(bgPixels, 0, width, 0, 0, width, height);
		if (bg != background) {
			bg.recycle();
		}
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			float r = ((c >> 16) & 0xff) / 255f;
			float g = ((c >> 8) & 0xff) / 255f;
			float b = (c & 0xff) / 255f;
			float y = 0.2989f * r + 0.5866f * g + 0.1145f * b;
			float cr = 0.7132f * (r - y);
			float cb = 0.5647f * (b - y);
			float distance = (float) Math.sqrt((cr - KEY_CR) * (cr - KEY_CR) + (cb - KEY_CB) * (cb - KEY_CB));
			// smoothstep from THRESHOLD to THRESHOLD + SMOOTHING: 0 keys out fully, 1 keeps the photo
			float t = Math.min(1f, Math.max(0f, (distance - THRESHOLD) / SMOOTHING));
			float keep = t * t * (3 - 2 * t);
			if (keep < 1f) {
				int bc = bgPixels[i];
				int nr = Math.round(((bc >> 16) & 0xff) * (1 - keep) + ((c >> 16) & 0xff) * keep);
				int ng = Math.round(((bc >> 8) & 0xff) * (1 - keep) + ((c >> 8) & 0xff) * keep);
				int nb = Math.round((bc & 0xff) * (1 - keep) + (c & 0xff) * keep);
				pixels[i] = 0xff000000 | (nr << 16) | (ng << 8) | nb;
			}
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}
}
