/*
 * Sends a print job's image data to the remote /format service. It returns the response body as a
 * PrintOutput carrying the job's MIME type, or null on failure.
 */
package com.dallevel.rest;

import android.content.Context;

import com.dallevel.usb.util.SslClientBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class PrintFormatterClient {

	public static final String baseUrl = System.getProperty("dallevel.baseUrl", "https://api.service.example/rest");

	public static PrintOutput formatPrintJob(PrintJob printJob, Context context) {
		final PrintFormatter formatter =
				new RestAdapter.Builder()
				.setEndpoint(baseUrl)
				.setClient(new OkClient(SslClientBuilder.createClient(context)))
				.setLogLevel(RestAdapter.LogLevel.BASIC)
				.build()
				.create(PrintFormatter.class);

		try {
			// The upload is always labelled image/jpeg, whatever MIME type the job reports.
			TypedInput in =
					formatter.formatPrintJob(new TypedByteArray("image/jpeg", printJob.getImageData()),
							printJob.getMediaType(),
							printJob.getMimeType()).getBody();
			InputStream inStream = in.in();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] outBuf = new byte[8192];
			// Copies the body in 8192-byte chunks until read returns -1, so the whole response
			// ends up in memory.
			int bytesRead = inStream.read(outBuf);
			while (bytesRead > -1) {
				outStream.write(outBuf, 0, bytesRead);
				bytesRead = inStream.read(outBuf);
			}
			PrintOutput printOutput = new PrintOutput();
			printOutput.setPrintData(outStream.toByteArray());
			printOutput.setMimeType(printJob.getMimeType());
			return printOutput;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
