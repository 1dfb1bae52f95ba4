package com.dallevel.usb.util;

import android.content.Context;
import android.provider.Settings;

import com.dallevel.rest.PhotoSubmissionClient;
import com.dallevel.rest.PurchaseServiceClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchases made outside the app store, as the purchase server lists them for the user.
 */
public class UserPurchaseService {

	private static volatile List<String> purchases = new ArrayList<String>();

	/**
	 * Asks the server again; any failure or refusal leaves the user with no purchases.
	 */
	public static List<String> getPurchases(Context context) {
		List<String> result = new ArrayList<String>();
		try {
			String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			List<String> loaded = PurchaseServiceClient.loadPurchases(PhotoSubmissionClient.getUsername(context),
					context.getPackageName(), String.valueOf(System.currentTimeMillis()), deviceId, context);
			if (loaded != null) {
				result.addAll(loaded);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		purchases = result;
		return result;
	}

	static boolean hasPurchases() {
		return !purchases.isEmpty();
	}
}
