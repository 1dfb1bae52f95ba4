package com.dallevel.usb.util;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Builds the HTTP client the web service clients hand to retrofit.
 */
public class SslClientBuilder {

	public static OkHttpClient createClient(Context context) {
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(15, TimeUnit.SECONDS);
		client.setReadTimeout(60, TimeUnit.SECONDS);
		client.setWriteTimeout(60, TimeUnit.SECONDS);
		try {
			// Older devices do not offer TLS 1.2 unless it is asked for.
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);
			client.setSslSocketFactory(sslContext.getSocketFactory());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return client;
	}
}
