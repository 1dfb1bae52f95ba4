package com.nanohttpd;

import android.text.TextUtils;

import com.dallevel.usb.MainActivity;
import com.dallevel.usb.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the album on port 8080 of this device: http://ip:8080/<file> gives a photo, and
 * http://ip:8080/ a page that shows the album's photos one after another, newest first. One
 * server runs per process; a new one (e.g. on the next resume, maybe for another album) stops the
 * one before it and takes over the port.
 */
public class SlideshowServer extends NanoHTTPD {

	public static final int PORT = 8080;

	/**
	 * Seconds each photo stays on the slideshow page.
	 */
	private static final int SLIDE_SECONDS = 5;

	private static SlideshowServer running;

	private final File album;
	private final String title;

	public SlideshowServer(File album, MainActivity activity) throws IOException {
		super(PORT);
		this.album = album;
		this.title = activity.getString(R.string.app_name);
		synchronized (SlideshowServer.class) {
			if (running != null) {
				running.stop();
				running = null;
			}
			start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			running = this;
		}
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		if (uri == null || "/".equals(uri)) {
			return newFixedLengthResponse(Response.Status.OK, MIME_HTML, slideshowPage());
		}
		// Only files directly in the album are served: the last path segment names the file.
		File file = new File(album, new File(uri).getName());
		if (!file.isFile()) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
		}
		try {
			return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
		}
	}

	private String slideshowPage() {
		List<String> names = new ArrayList<String>();
		File[] files = album.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				}
			});
			for (File f : files) {
				String name = f.getName().toLowerCase();
				if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif") || name.endsWith(".webp")) {
					names.add("'" + f.getName().replace("\\", "\\\\").replace("'", "\\'") + "'");
				}
			}
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
				+ "<body style=\"margin:0;background:#000\">"
				+ "<img id=\"slide\" style=\"width:100vw;height:100vh;object-fit:contain\">"
				+ "<script>var photos=[" + TextUtils.join(",", names) + "];var i=0;"
				+ "function next(){if(photos.length){document.getElementById('slide').src=encodeURIComponent(photos[i]);i=(i+1)%photos.length;}}"
				+ "next();setInterval(next," + (SLIDE_SECONDS * 1000) + ");</script></body></html>";
	}
}
