package com.dallevel.usb.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an endlessly looping GIF89a animation. Colours are reduced to a 256-colour palette
 * made from the most frequent colours (15-bit buckets), either one global palette for all
 * frames or one per frame; the pixels are LZW-compressed.
 */
public class AnimatedGIFWriter {

	private final boolean globalPalette;

	public AnimatedGIFWriter(boolean globalPalette) {
		this.globalPalette = globalPalette;
	}

	/**
	 * Frames may differ in size; the canvas takes the largest width and height. Delays are in
	 * milliseconds. The stream is closed at the end.
	 */
	public void writeAnimatedGIF(Bitmap[] frames, int[] delays, OutputStream stream) throws IOException {
		OutputStream out = new BufferedOutputStream(stream);
		try {
			int width = 1;
			int height = 1;
			int[][] pixels = new int[frames.length][];
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] != null) {
					width = Math.max(width, frames[i].getWidth());
					height = Math.max(height, frames[i].getHeight());
					pixels[i] = new int[frames[i].getWidth() * frames[i].getHeight()];
					frames[i].getPixels(pixels[i], 0, frames[i].getWidth(), 0, 0, frames[i].getWidth(), frames[i].getHeight());
				}
			}
			Palette global = null;
			if (globalPalette) {
				int[] counts = new int[32768];
				for (int[] p : pixels) {
					countColours(p, counts);
				}
				global = new Palette(counts);
			}

			out.write("GIF89a".getBytes("US-ASCII"));
			writeShort(out, width);
			writeShort(out, height);
			// global colour table flag, 8 bits colour resolution, table of 2^8 entries
			out.write(globalPalette ? 0xF7 : 0x70);
			out.write(0);
			out.write(0);
			if (global != null) {
				global.write(out);
			}
			// Netscape application extension: loop count 0 repeats forever
			out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
			out.write("NETSCAPE2.0".getBytes("US-ASCII"));
			out.write(new byte[]{0x03, 0x01, 0x00, 0x00, 0x00});

			for (int i = 0; i < frames.length; i++) {
				if (pixels[i] == null) {
					continue;
				}
				Palette palette = global;
				if (palette == null) {
					int[] counts = new int[32768];
					countColours(pixels[i], counts);
					palette = new Palette(counts);
				}
				// graphic control extension: no disposal, no transparency, delay in 1/100 s
				out.write(new byte[]{0x21, (byte) 0xF9, 0x04, 0x00});
				writeShort(out, delays[i] / 10);
				out.write(new byte[]{0x00, 0x00});
				// image descriptor at the top left corner, with a local colour table if needed
				out.write(0x2C);
				writeShort(out, 0);
				writeShort(out, 0);
				writeShort(out, frames[i].getWidth());
				writeShort(out, frames[i].getHeight());
				out.write(globalPalette ? 0x00 : 0x87);
				if (!globalPalette) {
					palette.write(out);
				}
				byte[] indexed = new byte[pixels[i].length];
				for (int j = 0; j < indexed.length; j++) {
					indexed[j] = (byte) palette.indexOf(pixels[i][j]);
				}
				writeLzw(out, indexed);
			}
			out.write(0x3B);
			out.flush();
		} finally {
			out.close();
		}
	}

	private static int bucket(int argb) {
		return ((argb >> 9) & 0x7C00) | ((argb >> 6) & 0x03E0) | ((argb >> 3) & 0x001F);
	}

	private static void countColours(int[] pixels, int[] counts) {
		if (pixels != null) {
			for (int p : pixels) {
				counts[bucket(p)]++;
			}
		}
	}

	private static void writeShort(OutputStream out, int value) throws IOException {
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}

	/**
	 * The 256 most frequent 15-bit colours; every colour is mapped to the nearest of them.
	 */
	private static class Palette {
		final int[] colours = new int[256];
		int size;
		final short[] lookup = new short[32768];

		Palette(int[] counts) {
			Integer[] buckets = new Integer[32768];
			for (int i = 0; i < buckets.length; i++) {
				buckets[i] = i;
			}
			Arrays.sort(buckets, (a, b) -> counts[b] - counts[a]);
			while (size < 256 && counts[buckets[size]] > 0) {
				int bucket = buckets[size];
				// centre of the bucket, as 8-bit RGB
				colours[size++] = (((bucket >> 10) & 0x1F) << 19 | 0x40000) | (((bucket >> 5) & 0x1F) << 11 | 0x400) | ((bucket & 0x1F) << 3 | 0x4);
			}
			if (size == 0) {
				size = 1;
			}
			Arrays.fill(lookup, (short) -1);
		}

		int indexOf(int argb) {
			int bucket = bucket(argb);
			if (lookup[bucket] < 0) {
				int r = (((bucket >> 10) & 0x1F) << 3) + 4;
				int g = (((bucket >> 5) & 0x1F) << 3) + 4;
				int b = ((bucket & 0x1F) << 3) + 4;
				int best = 0;
				int bestDistance = Integer.MAX_VALUE;
				for (int i = 0; i < size; i++) {
					int dr = ((colours[i] >> 16) & 0xFF) - r;
					int dg = ((colours[i] >> 8) & 0xFF) - g;
					int db = (colours[i] & 0xFF) - b;
					int distance = dr * dr * 3 + dg * dg * 4 + db * db * 2;
					if (distance < bestDistance) {
						bestDistance = distance;
						best = i;
					}
				}
				lookup[bucket] = (short) best;
			}
			return lookup[bucket];
		}

		void write(OutputStream out) throws IOException {
			for (int i = 0; i < 256; i++) {
				out.write((colours[i] >> 16) & 0xFF);
				out.write((colours[i] >> 8) & 0xFF);
				out.write(colours[i] & 0xFF);
			}
		}
	}

	/**
	 * GIF LZW with 8-bit symbols: codes start at 9 bits and grow to 12, and the table is
	 * cleared when it is full. The bits go out least significant first in blocks of up to 255
	 * bytes.
	 */
	private static void writeLzw(OutputStream out, byte[] data) throws IOException {
		final int clearCode = 256;
		final int endCode = 257;
		out.write(8);
		BitWriter bits = new BitWriter(out);
		Map<Integer, Integer> table = new HashMap<Integer, Integer>();
		int codeSize = 9;
		int nextCode = 258;
		bits.write(clearCode, codeSize);
		if (data.length == 0) {
			bits.write(endCode, codeSize);
			bits.finish();
			return;
		}
		int prefix = data[0] & 0xFF;
		for (int i = 1; i < data.length; i++) {
			int symbol = data[i] & 0xFF;
			Integer code = table.get((prefix << 8) | symbol);
			if (code != null) {
				prefix = code;
				continue;
			}
			bits.write(prefix, codeSize);
			if (nextCode == 4096) {
				bits.write(clearCode, codeSize);
				table.clear();
				codeSize = 9;
				nextCode = 258;
			} else {
				// the decoder widens its codes one code later, when it adds this entry itself
				if (nextCode == (1 << codeSize)) {
					codeSize++;
				}
				table.put((prefix << 8) | symbol, nextCode++);
			}
			prefix = symbol;
		}
		bits.write(prefix, codeSize);
		// the decoder adds one more entry on reading the last code, and may widen for it
		if (nextCode == (1 << codeSize) && codeSize < 12) {
			codeSize++;
		}
		bits.write(endCode, codeSize);
		bits.finish();
	}

	private static class BitWriter {
		private final OutputStream out;
		private final byte[] block = new byte[255];
		private int blockLength;
		private int buffer;
		private int bufferedBits;

		BitWriter(OutputStream out) {
			this.out = out;
		}

		void write(int code, int size) throws IOException {
			buffer |= code << bufferedBits;
			bufferedBits += size;
			while (bufferedBits >= 8) {
				writeByte(buffer & 0xFF);
				buffer >>>= 8;
				bufferedBits -= 8;
			}
		}

		private void writeByte(int b) throws IOException {
			block[blockLength++] = (byte) b;
			if (blockLength == 255) {
				flushBlock();
			}
		}

		private void flushBlock() throws IOException {
			if (blockLength > 0) {
				out.write(blockLength);
				out.write(block, 0, blockLength);
				blockLength = 0;
			}
		}

		void finish() throws IOException {
			if (bufferedBits > 0) {
				writeByte(buffer & 0xFF);
				buffer = 0;
				bufferedBits = 0;
			}
			flushBlock();
			out.write(0);
		}
	}
}
