package com.dallevel.usb.util;

import android.content.Context;

/**
 * The full ("pro") version is unlocked only by a purchase: one the store reports, or one the
 * purchase server lists for the user.
 */
public class Version {

	public static boolean isPro(Context context) {
		return BillingService.hasPurchases() || UserPurchaseService.hasPurchases();
	}

	public static boolean isFree(Context context) {
		return !isPro(context);
	}
}
