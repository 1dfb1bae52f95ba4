/*
 * Prepares a photo file and sends it to the printer chosen by the "printerUrl" preference, with
 * helpers for media sizes and image tuning. printPhoto starts a worker thread that waits for the
 * file, then resizes and colour-adjusts it through getImageStream, tintBitmap and addBorder. It
 * routes the bytes by URL: FTP upload, an IPP job over HTTP, or bulk transfer to a USB printer
 * interface. Before sending, convert either passes JPEG through or builds a PDF page or PostScript
 * data sized from the media size. getMediaSizes lists sizes from the IPP printer or a fixed USB
 * list, and findPrinters logs attached USB devices and requests permission for them. The outcome
 * is shown as a toast on the UI thread, except when no printer URL is set.
 */
package com.dallevel.usb.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.dallevel.rest.PrintFormatterClient;
import com.dallevel.rest.PrintJob;
import com.dallevel.usb.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.harmony.x.print.ipp.IppAttribute;
import org.apache.harmony.x.print.ipp.IppAttributeGroup;
import org.apache.harmony.x.print.ipp.IppAttributeGroupSet;
import org.apache.harmony.x.print.ipp.IppDocument;
import org.apache.harmony.x.print.ipp.IppPrinter;

public class PrintUtils {

	/**
	 * Splits a size string ending in "in" or "mm" into width and height, each with that unit
	 * appended; other units and null give null. The height is the text between the last 'x' and
	 * the unit, and the width is found by walking left from the 'x' over digits and dots, so any
	 * prefix is dropped. Example: "na_letter_8.5x11in" gives {"8.5in", "11in"}, and "4x6in" gives
	 * {"4in", "6in"}.
	 */
	public static String[] getPaperSize(String mediaSizeString) {
		if (mediaSizeString != null) {
			String measure = mediaSizeString.substring(mediaSizeString.length() - 2);
			if (measure.equals("in") || measure.equals("mm")) {
				String h = mediaSizeString.substring(mediaSizeString.lastIndexOf("x") + 1,
						mediaSizeString.length() - 2);
				int i = mediaSizeString.lastIndexOf("x");

				String s = "" + mediaSizeString.charAt(i - 1);
				int j = i - 1;

				// walk back over the digits of the width
				while (s.equals(".") || (s.matches("[0-9]") && j >= 0)) {
					j--;
					// Past the start of the string s becomes empty, which matches neither test, so
					// the loop ends with j at -1 and the width starts at index 0.
					s = j >= 0 ? "" + mediaSizeString.charAt(j) : "";
				}

				String w = mediaSizeString.substring(j + 1, i);

				return (new String[] { w + measure, h + measure });
			}
		}

		return null;
	}

	/**
	 * Converts a size string such as "na_letter_8.5x11in" to {width, height} in inches, using the
	 * part after the last underscore. Only the height carries the unit, and anything not ending in
	 * "in" is read as millimetres, with both values divided by 25.4. For example,
	 * "iso_a4_210x297mm" gives about {8.27, 11.69}.
	 */
	public static double[] parseMediaSize(String mediaSize) {
		String[] parts = mediaSize.split("_");

		// last part is the width x height
		String[] dimensions = parts[parts.length - 1].split("x");
		double w = Double.parseDouble(dimensions[0]);
		double h;

		if (dimensions[1].endsWith("in")) {
			h = Double.parseDouble(dimensions[1].replaceAll("in", ""));
		}
		else {
			h = Double.parseDouble(dimensions[1].replaceAll("mm", "")) / 25.4;
			w = w / 25.4;
		}

		return new double[] { w, h };
	}

	/**
	 * Returns the media sizes offered by the configured printer; an unset or unrecognised URL
	 * gives an empty list. For an HTTP URL the part before the first '-' is the IPP printer URI,
	 * the same "uri - mime types" form that printPhoto splits.
	 */
	public static List<String> getMediaSizes(SharedPreferences settings) {
		List<String> availableMediaSizes = new ArrayList<String>();

		String url = settings.getString("printerUrl", null);
		if (url != null && url.startsWith("http")) {
			try {
				IppPrinter printer = new IppPrinter(new URI(url.split("-")[0].trim()));

				// Every printer attribute is printed to standard output; nothing from this pass
				// enters the result.
				for (IppAttributeGroup group : printer.requestPrinterAttributes()
						.getAgroups().get(Integer.valueOf(IppAttributeGroup.TAG_PRINTER_ATTRIBUTES))) {
					for (int i = 0; i < group.size(); i++) {
						IppAttribute attribute = group.elementAt(i);
						System.out.println(new String(attribute.getName()));
						String str = attribute.toString();

						String[] restrict = str.split("\n");
						for (int k = 0; k < restrict.length; k++) {
							System.out.println(restrict[k]);
						}
					}
				}

				for (IppAttributeGroup group : printer.requestPrinterDescriptionAttributes()
						.getAgroups().get(Integer.valueOf(IppAttributeGroup.TAG_PRINTER_ATTRIBUTES))) {
					IppAttribute media = null;

					// media-supported is preferred; media-default is read only when the group
					// lacks it.
					int index = group.findAttribute("media-supported");
					if (index >= 0) {
						media = group.elementAt(index);
					}
					else {
						index = group.findAttribute("media-default");
						if (index >= 0) {
							media = group.elementAt(index);
						}
					}

					if (media != null) {
						String str = media.toString();

						// The attribute's text form is split into lines, and every line not
						// starting with "attribute" is taken as one size string.
						String[] restrict = str.split("\n");
						for (int k = 0; k < restrict.length; k++) {
							if (!restrict[k].startsWith("attribute")) {
								availableMediaSizes.add(restrict[k]);
							}
						}
					}
				}

				System.out.println("");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (url != null && url.startsWith("usb")) {
			// USB printers are not queried; these four fixed sizes, in the form getPaperSize and
			// parseMediaSize read, are offered instead.
			availableMediaSizes.add("4x6in");
			availableMediaSizes.add("5x7in");
			availableMediaSizes.add("8x10in");
			availableMediaSizes.add("8.5x11in");
		}

		return availableMediaSizes;
	}

	/**
	 * Creates a new instance of the given {@link Bitmap} with the given
	 * {@code ColorMatrixColorFilter} applied.
	 */
	public static Bitmap tintBitmap(Bitmap src, ColorMatrixColorFilter cmcf) {
		// The copy is always ARGB_8888 whatever the source configuration, and the source bitmap is
		// not recycled here.
		Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(cmcf);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(src, 0, 0, paint);
		return dest;
	}

	/**
	 * Creates a {@code ColorMatrixColorFilter} with the given saturation and
	 * brightness.
	 */
	public static ColorMatrixColorFilter createColorFilter(float saturation, float brightness) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(saturation);
		// Brightness in [-1, 1] becomes an offset of up to 100 colour units. Because
		// adjustLightness post-concatenates it, the offset is added after the saturation change;
		// brightness 0.25 adds 25 to R, G and B.
		adjustLightness(cm, brightness * 100);
		return new ColorMatrixColorFilter(cm);
	}

	/**
	 * Brightens the given {@code ColorMatrix} (or the opposite) by the
	 * specified amount. Any value outside the range [-100, 100] (inclusive)
	 * will be clamped to that range.
	 */
	public static void adjustLightness(ColorMatrix cm, float value) {
		value = cleanValue(value, 100);
		if (value == 0) {
			return;
		}

		// The fifth column adds the clamped value to red, green and blue while alpha stays as it
		// was; postConcat makes this run after whatever the matrix already does.
		float[] lm = new float[] {

		1, 0, 0, 0, value, //
				0, 1, 0, 0, value, //
				0, 0, 1, 0, value, //
				0, 0, 0, 1, 0, //
				0, 0, 0, 0, 1 };

		cm.postConcat(new ColorMatrix(lm));
	}

	/**
	 * Clamp the given value to the given limit in both the positive and
	 * negative direction.
	 */
	protected static float cleanValue(float val, float limit) {
		// Example: with limit 100, 150 becomes 100, -130 becomes -100 and 42 is unchanged.
		return Math.min(limit, Math.max(-limit, val));
	}

	/**
	 * Reads an integer that the preferences store as a string. The default is passed in as text,
	 * so a missing key parses back to def, and text that is not an integer also yields def; "3600"
	 * gives 3600, "abc" gives def.
	 */
	public static int getIntPref(final SharedPreferences preferences, final String key, final int def) {
		String val = preferences.getString(key, "" + def);
		int result = def;

		if (val != null) {
			try {
				result = Integer.parseInt(val);
			}
			catch (Exception e) {
			}
		}

		return result;
	}

	public static void printPhoto(final File file, final SharedPreferences preferences, final int copies,
			final Activity activity) {
		// The work runs on a new thread, so printPhoto returns at once and reports only through
		// the toast posted at the end.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final StringBuilder msg = new StringBuilder();

				try {
					// The file may still be in the middle of being written, so its existence is
					// polled every 500 ms up to 10 times, about 5 seconds in all; maxWaits is
					// reused later for the printer poll.
					int maxWaits = 10;
					int numWaits = 0;
					while (!file.exists() && numWaits < maxWaits) {
						Thread.sleep(500);
						numWaits++;
					}

					if (!file.exists()) {
						msg.append("Unable to print file");
					}
					else {
						int printWidth = PrintUtils.getIntPref(preferences, "printWidth", 3600);
						int printHeight = PrintUtils.getIntPref(preferences, "printHeight", 2400);
						InputStream stream = getImageStream(file, printWidth, printHeight);

						String ftpUrl = preferences.getString("printerFtpUrl", null);
						String url = preferences.getString("printerUrl", null);
						String mediaSize = preferences.getString("mediaSize", null);

						// printerUrl selects the route: the literal "ftp" with an FTP URL set, a
						// string starting with "http" for IPP, or one starting with "usb". On the
						// FTP route the same bytes are uploaded once per copy.
						if (ftpUrl != null && "ftp".equals(url)) {
							byte[] data = readStream(stream);
							for (int i = 0; i < copies; i++) {
								FtpService.sendFile(ftpUrl, new ByteArrayInputStream(data), activity);
							}
						}
						else if (url == null) {
							// Returning here ends the thread before the toast, so nothing is shown
							// when no printer is configured.
							return;
						}
						else if (url.startsWith("http")) {
							// The URL has the form "<printer uri> - <accepted mime types>"; the
							// text after the first '-' picks the document format, and spaces in
							// the URI are escaped as %20.
							int delim = url.indexOf("-");
							String uriString = url.substring(0, delim).trim();
							String mimeTypes = url.substring(delim + 1).trim();
							String destinationMimeType = getPrefferedMimeType(mimeTypes);

							IppPrinter printer = new IppPrinter(new URI(uriString.replaceAll(" ", "%20")));

							boolean printerAcceptingJobs = false;
							int printerWaits = 0;
							// Asks the printer whether it accepts jobs up to 10 times, 5 seconds
							// apart, and a value of 1 counts as accepting. Any error ends the
							// wait, and the job is sent whether or not the printer reported ready.
							while (!printerAcceptingJobs && printerWaits++ < maxWaits) {
								try {
									for (IppAttributeGroup group : printer
											.requestPrinterAttributes("printer-is-accepting-jobs", destinationMimeType)
											.getAgroups().get(Integer.valueOf(IppAttributeGroup.TAG_PRINTER_ATTRIBUTES))) {
										for (int i = 0; i < group.size(); i++) {
											IppAttribute attribute = group.elementAt(i);
											printerAcceptingJobs = ((Integer) attribute.getValue().get(0))
													.intValue() == 1;
										}
									}

									if (!printerAcceptingJobs) {
										Thread.sleep(5000);
									}
								}
								catch (Exception e) {
									break;
								}
							}

							byte[] data = readStream(stream);

							data = PrintUtils.convert(data, destinationMimeType, mediaSize, activity);

							IppDocument document = new IppDocument("photo", destinationMimeType, data);

							if (mediaSize != null) {
								document.setAttribute("media", mediaSize);
							}

							IppAttributeGroupSet operationGroup = new IppAttributeGroupSet();

							operationGroup.setAttribute("copies", copies);

							// The job name is the current time in milliseconds, and the copy count
							// travels in the operation attributes.
							printer.requestPrintJob("" + System.currentTimeMillis(), document, operationGroup);
						}
						else if (url.startsWith("usb")) {
							byte[] data = readStream(stream);

							// USB printers are always sent PostScript.
							data = PrintUtils.convert(data, "application/postscript", mediaSize, activity);

							ByteArrayInputStream is = new ByteArrayInputStream(data);

							UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
							// The URL is "usb:" followed by the device name, so the first four
							// characters are dropped before matching attached devices.
							UsbDevice device = findDevice(url.substring(4), activity);
							UsbInterface iface = findInterface(device);
							UsbEndpoint endpoint = findEndpoint(iface);

							int chunkSize = endpoint.getMaxPacketSize();

							UsbDeviceConnection connection = usbManager.openDevice(device);
							// Passing true lets the interface be taken from a kernel driver
							// holding it, so bulk writes can follow.
							connection.claimInterface(iface, true);

							byte[] b = new byte[chunkSize];

							int n = is.read(b);
							// Data goes out in chunks of the endpoint's maximum packet size, with
							// a 25 second timeout each. A negative transfer result stops the loop
							// while n still holds the unsent count, so n above 0 afterwards marks
							// a failure.
							while (n > 0 && connection.bulkTransfer(endpoint, b, n, 25000) >= 0) {
								n = is.read(b);
							}

							// The interface is released and the connection closed before the
							// failure check.
							connection.releaseInterface(iface);
							connection.close();

							if (n > 0) {
								throw new Exception("USB transfer to the printer failed");
							}
						}

						msg.append(activity.getString(R.string.sent_to_printer));
					}
				}
				catch (Exception e) {
					// Any exception's localized message becomes the toast text in place of the
					// success message.
					msg.append(e.getLocalizedMessage());
				}

				// Toasts are shown from the UI thread, so the message is posted there from this
				// worker.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, msg.toString(), Toast.LENGTH_LONG).show();
					}
				});
			}

			// Produces the bytes to print: the image is resized to printWidth by printHeight
			// through BitmapUtils, tinted and bordered when the preferences ask, then re-encoded
			// as JPEG at quality 95. Any Throwable, including running out of memory, falls back to
			// streaming the file unchanged.
			private InputStream getImageStream(File file, int printWidth, int printHeight) throws Exception {
				Bitmap bitmap = null;
				InputStream iStream = null;

				//
				// Retrieve tha image and the brightness and saturation settings
				//
				try {
					// Stored brightness and saturation lie in 0 to 1 with default 0.5. Brightness
					// maps to -1..1 and saturation to 0..2, so the defaults give 0 and 1, meaning
					// no change.
					float brightness = preferences.getFloat("brightness", .5f) * 2 - 1;
					float saturation = preferences.getFloat("saturation", .5f) * 2;
					int border = getIntPref("printBorder", 0, preferences);

					// With border defaulting to 0 and the test being border >= 0, the resize and
					// re-encode path runs unless a negative border is stored; only then is the raw
					// file sent.
					if (brightness != 0 || saturation != 1 || border >= 0) {

						// resize the printable image
						bitmap = BitmapUtils.memoryEfficientResize(file, printWidth, printHeight);

						// apply the brightness and saturation filters to the
						// image if necessary
						if (brightness != 0 || saturation != 1) {
							bitmap = tintBitmap(bitmap, createColorFilter(saturation, brightness));
						}

						if (border > 0) {
							bitmap = PrintUtils.addBorder(bitmap, border);
						}

						// load the modified image into the input stream as a
						// jpeg
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
						// The bitmap is recycled once compressed, as only the JPEG bytes are used
						// afterwards.
						bitmap.recycle();
						System.gc();
						byte[] data = bos.toByteArray();
						iStream = new ByteArrayInputStream(data);
					}
					else {
						iStream = new FileInputStream(file);
					}
				}
				catch (Throwable e) {
					e.printStackTrace();
					if (bitmap != null) {
						bitmap.recycle();
					}
					iStream = new FileInputStream(file);
				}

				return iStream;
			}

			// Reads the stream into memory in 16 KiB chunks until read returns 0 or -1, then
			// closes it. An I/O error ends reading, and whatever was read so far is returned.
			private byte[] readStream(InputStream stream) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int nRead;
				byte[] data = new byte[16384];

				try {
					nRead = stream.read(data);
					while (nRead > 0) {
						buffer.write(data, 0, nRead);
						nRead = stream.read(data);
					}
					stream.close();
				}
				catch (Exception e) {

				}

				return buffer.toByteArray();
			}

			// Same parsing as the static getIntPref, with the key and default in the other order.
			private int getIntPref(String key, int def, SharedPreferences preferences) {
				String val = preferences.getString(key, "" + def);
				int result = def;

				if (val != null) {
					try {
						result = Integer.parseInt(val);
					}
					catch (Exception e) {
					}
				}

				return result;
			}

			// Picks the first type found in the printer's list, in the fixed order JPEG, PDF,
			// PostScript, PCL, EPS, matching by substring; JPEG is also the fallback when none
			// appears. Example: "application/pdf, application/postscript" gives application/pdf.
			private String getPrefferedMimeType(String mimeTypes) {
				if (mimeTypes.contains("image/jpeg")) {
					return "image/jpeg";
				}
				else if (mimeTypes.contains("application/pdf")) {
					return "application/pdf";
				}
				else if (mimeTypes.contains("application/postscript")) {
					return "application/postscript";
				}
				else if (mimeTypes.contains("application/pcl")) {
					return "application/pcl";
				}
				else if (mimeTypes.contains("application/eps")) {
					return "application/eps";
				}
				else {
					return "image/jpeg";
				}
			}

			// Returns the first OUT (host to device) endpoint of the interface, or null when it
			// has none.
			private UsbEndpoint findEndpoint(UsbInterface usbInterface) {
				UsbEndpoint res = null;

				for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
					UsbEndpoint endPoint = usbInterface.getEndpoint(i);

					if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
						res = endPoint;
						break;
					}
				}

				return res;
			}

			// Returns the first interface of the printer class, or null when the device has none.
			private UsbInterface findInterface(UsbDevice usbDevice) {
				UsbInterface res = null;

				for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
					UsbInterface candidateInterface = usbDevice.getInterface(i);

					if (candidateInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
						res = candidateInterface;
						break;
					}
				}

				return res;
			}

			// Returns the attached device whose name equals fullPath exactly, or null when none
			// matches.
			private UsbDevice findDevice(String fullPath, Activity activity) {
				UsbDevice res = null;

				UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
				Map<String, UsbDevice> devices = usbManager.getDeviceList();

				for (String key : devices.keySet()) {
					UsbDevice usbDevice = devices.get(key);

					if (usbDevice.getDeviceName().equals(fullPath)) {
						res = usbDevice;
						break;
					}
				}

				return res;
			}

		}).start();
	}

	/**
	 * Returns a new bitmap larger by border pixels on every side, with src drawn at that offset
	 * and the margin left undrawn. Example: 1200 by 1800 with border 50 gives 1300 by 1900.
	 */
	private static Bitmap addBorder(Bitmap src, int border) {
		Bitmap dest = Bitmap.createBitmap(src.getWidth() + border * 2, src.getHeight() + border * 2,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(src, border, border, new Paint());
		return dest;
	}

	/**
	 * Logs each attached USB device with its interfaces and endpoints to standard output. It calls
	 * requestPermission once for every IN endpoint found, on any interface class, so one device
	 * can be asked for more than once.
	 */
	public static void findPrinters(UsbManager manager, PendingIntent permissionIntent) {
		Map<String, UsbDevice> devices = manager.getDeviceList();

		for (String key : devices.keySet()) {
			UsbDevice usbDevice = devices.get(key);
			String deviceName = usbDevice.getDeviceName();

			System.out.println("Found Device: " + deviceName + ", Class=" + usbDevice.getDeviceClass() + ", Subclass="
					+ usbDevice.getDeviceSubclass() + ", Vendor=" + usbDevice.getVendorId());

			for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
				UsbInterface candidateInterface = usbDevice.getInterface(i);

				if (candidateInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
					System.out.println("May be a printer: ");
				}

				StringBuilder ifStr = new StringBuilder();
				ifStr.append(candidateInterface.getId()).append(candidateInterface.getInterfaceProtocol());
				System.out.println(" - Interface: " + ifStr.toString());

				for (int j = 0; j < candidateInterface.getEndpointCount(); j++) {
					UsbEndpoint ep = candidateInterface.getEndpoint(j);
					System.out.println("   * Endpoint: " + ep.getDirection() + " " + ep.getType());
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						manager.requestPermission(usbDevice, permissionIntent);
					}
				}
			}
		}
	}

	/**
	 * Renders the image as a one-page PDF. The page size is mediaSize in inches, or 4 by 6 when
	 * null, swapped when needed so its orientation matches the image. Points are inches times 72,
	 * and the bitmap is requested at 300 pixels per inch. Example: a 3000 by 2000 image on 4x6
	 * becomes a 432 by 288 point page.
	 */
	@TargetApi(19)
	private static byte[] convertToPdf(byte[] data, String mediaSize) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// create a new document
		PdfDocument document = new PdfDocument();

		double[] mSize = mediaSize != null ? PrintUtils.parseMediaSize(mediaSize) : new double[] { 4, 6 };

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the image dimensions are read here; no pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		if ((options.outWidth < options.outHeight) != (mSize[0] < mSize[1])) {
			double temp = mSize[0];
			mSize[0] = mSize[1];
			mSize[1] = temp;
		}

		// crate a page description
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder((int) (mSize[0] * 72),
				(int) (mSize[1] * 72), 1).create();

		// decode the bitmap
		Bitmap bitmap = BitmapUtils.memoryEfficientResize(data, (int) (mSize[0] * 300), (int) (mSize[1] * 300));

		// start a page
		PdfDocument.Page page = document.startPage(pageInfo);

		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		// draw the bitmap on the page
		page.getCanvas().drawBitmap(bitmap,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				page.getInfo().getContentRect(),
				paint);

		// finish the page
		document.finishPage(page);

		// write the document content
		try {
			// A write failure is printed and the bytes written so far are returned.
			document.writeTo(stream);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// close the document
		document.close();

		return stream.toByteArray();
	}

	/**
	 * Builds a PrintJob carrying the image, the PostScript target type and the media size, and
	 * returns the print data of the job that PrintFormatterClient.formatPrintJob gives back.
	 */
	private static byte[] convertToPs(byte[] data, String mediaType, Context context) {
		PrintJob job = new PrintJob();
		job.setImageData(data);
		job.setMimeType("application/postscript");
		job.setMediaType(mediaType);

		return PrintFormatterClient.formatPrintJob(job, context).getPrintData();
	}

	/**
	 * Chooses by substring of the target type: JPEG is returned as is, PDF is rendered locally by
	 * convertToPdf, and PostScript is built through convertToPs. mediaType holds the media size
	 * preference string.
	 */
	private static byte[] convert(byte[] data, String mimeType, String mediaType, Context context) {
		byte[] printData = null;

		if (mimeType.contains("image/jpeg")) {
			printData = data;
		}
		else if (mimeType.contains("pdf")) {
			printData = convertToPdf(data, mediaType);
		}
		else if (mimeType.contains("postscript")) {
			printData = convertToPs(data, mediaType, context);
		}

		return printData;
	}

	/**
	 * Returns a fixed XSL-FO document describing one 11 by 8.5 inch page with an image scaled
	 * uniformly to fit the body region.
	 */
	private static String buildFO() {
		return "<?xml version=\"1.0\"?>"
				+ "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
				+ "  <fo:layout-master-set>"
				+ "    <fo:simple-page-master master-name=\"content\" page-width=\"11in\" page-height=\"8.5in\">"
				+ "      <fo:region-body/>"
				+ "    </fo:simple-page-master>"
				+ "  </fo:layout-master-set>"
				+ "  <fo:page-sequence master-reference=\"content\">"
				+ "    <fo:flow flow-name=\"xsl-region-body\">"
				+ "    <fo:block>"
				+ "        <fo:external-graphic src=\"url('file:c:///458791.jpg')\" content-width=\"scale-to-fit\" content-height=\"100%\" scaling=\"uniform\" width=\"100%\"/>"
				+ "    </fo:block>"
				+ "    </fo:flow>"
				+ "</fo:page-sequence>" + "</fo:root>";
	}

	public static byte[] createPostscriptDocumentFromJpeg(byte[] imageBuffer) throws Exception {
		return imageBuffer;
	}
}
