/*
 * Fetches a user's purchase list from the remote /purchases service, with request logging switched
 * off.
 */
package com.dallevel.rest;

import android.content.Context;

import com.dallevel.usb.util.SslClientBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class PurchaseServiceClient {

	public static final String baseUrl = System.getProperty("dallevel.baseUrl", "https://api.service.example/rest");

	public static List<String> loadPurchases(String username, String key, String timestamp, String id, Context context) {
		final PurchaseService purchases =
				new RestAdapter.Builder()
						.setEndpoint(baseUrl)
						.setClient(new OkClient(SslClientBuilder.createClient(context)))
						.setLogLevel(RestAdapter.LogLevel.NONE)
						.build()
						.create(PurchaseService.class);
		// A null username makes no request and returns an empty list. Errors from the request are
		// not caught here and reach the caller.
		if (username != null) {
			return purchases.doGet(username, key, timestamp, id);
		}
		return new ArrayList<>();
	}
}
