// Stand-in for the app-store billing client (no store can be reached here): it always answers unpaid, with no purchases.
package com.dallevel.usb.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The store's products and subscriptions. Version reads the purchased ones.
 */
public class BillingService {

	// Products the store reports as bought. The stand-in store reports none; only a test adds one.
	static final List<String> purchasedSkus = new CopyOnWriteArrayList<String>();

	public BillingService(Context context) {
	}

	public List<String> getAvailableSubscriptions() {
		return new ArrayList<String>();
	}

	public List<String> getPurchasedSubscriptions() {
		return new ArrayList<String>();
	}

	public List<String> getAvailablePurchases() {
		return new ArrayList<String>();
	}

	public List<String> getPurchasedProducts() {
		return new ArrayList<String>(purchasedSkus);
	}

	public void disconnect() {
	}

	static boolean hasPurchases() {
		return !purchasedSkus.isEmpty();
	}

	/**
	 * A stored single-use expiry is no purchase the store reports, so it unlocks nothing.
	 */
	public static void setSingleUseActive(boolean active) {
	}

	/**
	 * A stored "hasUnlock" setting is no purchase the store reports, so it unlocks nothing.
	 */
	public static void setHasUnlock(boolean unlock) {
	}
}
