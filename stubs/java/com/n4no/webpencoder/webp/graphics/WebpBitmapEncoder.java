/*
 * Small replacement for com.n4no.webpencoder.webp.graphics.WebpBitmapEncoder (an animated WebP
 * writer), which no registry serves: only the members the app calls. Each frame is compressed by
 * Bitmap.compress(WEBP); its image chunks (ALPH, VP8 or VP8L) are taken out of that still image's
 * RIFF container and written, on close, into one animated file: RIFF/WEBP with a VP8X header
 * (animation flag, canvas size), an ANIM chunk (background colour, loop count) and one ANMF chunk
 * per frame holding its size and duration.
 */
package com.n4no.webpencoder.webp.graphics;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class WebpBitmapEncoder {

	private static final int FLAG_ALPHA = 0x10;
	private static final int FLAG_ANIMATION = 0x02;
	/** ANMF flag: draw the frame over the canvas without blending it with the previous one. */
	private static final int ANMF_NO_BLEND = 0x02;
	/** Opaque white, as the ANIM background colour hint. */
	private static final int BACKGROUND_COLOR = 0xFFFFFFFF;

	private final OutputStream out;
	private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
	private int loops = 0;
	private int duration = 100;
	private int canvasWidth = 0;
	private int canvasHeight = 0;
	private boolean hasAlpha = false;
	private int frameCount = 0;

	public WebpBitmapEncoder(File file) throws IOException {
		out = new FileOutputStream(file);
	}

	/** How often the animation repeats; 0 repeats forever. */
	public void setLoops(int loops) {
		this.loops = loops;
	}

	/** How long each frame written from now on is shown, in milliseconds. */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Compresses the bitmap as WebP at the given quality (0-100) and adds it as the next frame.
	 */
	public void writeFrame(Bitmap bitmap, int quality) throws IOException {
		ByteArrayOutputStream still = new ByteArrayOutputStream();
		if (!bitmap.compress(Bitmap.CompressFormat.WEBP, quality, still))
			throw new IOException("WebP compression failed");
		byte[] imageChunks = extractImageChunks(still.toByteArray());

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		canvasWidth = Math.max(canvasWidth, width);
		canvasHeight = Math.max(canvasHeight, height);
		hasAlpha |= bitmap.hasAlpha();

		ByteArrayOutputStream anmf = new ByteArrayOutputStream();
		writeUInt24(anmf, 0); // X offset / 2
		writeUInt24(anmf, 0); // Y offset / 2
		writeUInt24(anmf, width - 1);
		writeUInt24(anmf, height - 1);
		writeUInt24(anmf, duration);
		anmf.write(ANMF_NO_BLEND);
		anmf.write(imageChunks);
		writeChunk(frames, "ANMF", anmf.toByteArray());
		frameCount++;
	}

	/**
	 * Returns the ALPH, VP8 and VP8L chunks (headers and padding included) of a still WebP file.
	 */
	private byte[] extractImageChunks(byte[] webp) throws IOException {
		if (webp.length < 12 || !fourCC(webp, 0).equals("RIFF") || !fourCC(webp, 8).equals("WEBP"))
			throw new IOException("Not a WebP image");
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		int pos = 12;
		while (pos + 8 <= webp.length) {
			String id = fourCC(webp, pos);
			int size = readUInt32(webp, pos + 4);
			int total = 8 + size + (size & 1);
			if (size < 0 || pos + 8 + size > webp.length)
				throw new IOException("Truncated WebP chunk " + id);
			if (id.equals("ALPH") || id.equals("VP8 ") || id.equals("VP8L")) {
				chunks.write(webp, pos, 8 + size);
				if ((size & 1) == 1)
					chunks.write(0);
				if (id.equals("ALPH"))
					hasAlpha = true;
			}
			pos += total;
		}
		if (chunks.size() == 0)
			throw new IOException("WebP image holds no image data");
		return chunks.toByteArray();
	}

	/**
	 * Writes the animated file and closes it.
	 */
	public void close() throws IOException {
		try {
			if (frameCount == 0)
				throw new IOException("No frames written");

			ByteArrayOutputStream vp8x = new ByteArrayOutputStream();
			vp8x.write(FLAG_ANIMATION | (hasAlpha ? FLAG_ALPHA : 0));
			writeUInt24(vp8x, 0); // reserved
			writeUInt24(vp8x, canvasWidth - 1);
			writeUInt24(vp8x, canvasHeight - 1);

			ByteArrayOutputStream anim = new ByteArrayOutputStream();
			writeUInt32(anim, BACKGROUND_COLOR); // stored as blue, green, red, alpha
			anim.write(loops & 0xFF);
			anim.write((loops >> 8) & 0xFF);

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(new byte[] { 'W', 'E', 'B', 'P' });
			writeChunk(body, "VP8X", vp8x.toByteArray());
			writeChunk(body, "ANIM", anim.toByteArray());
			frames.writeTo(body);

			out.write(new byte[] { 'R', 'I', 'F', 'F' });
			writeUInt32(out, body.size());
			body.writeTo(out);
		} finally {
			out.close();
		}
	}

	private static void writeChunk(OutputStream stream, String id, byte[] payload) throws IOException {
		stream.write(id.getBytes(StandardCharsets.US_ASCII));
		writeUInt32(stream, payload.length);
		stream.write(payload);
		if ((payload.length & 1) == 1)
			stream.write(0);
	}

	private static String fourCC(byte[] data, int offset) {
		return new String(data, offset, 4, StandardCharsets.US_ASCII);
	}

	private static int readUInt32(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
	}

	private static void writeUInt24(OutputStream stream, int value) throws IOException {
		stream.write(value & 0xFF);
		stream.write((value >> 8) & 0xFF);
		stream.write((value >> 16) & 0xFF);
	}

	private static void writeUInt32(OutputStream stream, int value) throws IOException {
		writeUInt24(stream, value);
		stream.write((value >> 24) & 0xFF);
	}
}
