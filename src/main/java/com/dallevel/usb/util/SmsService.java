package com.dallevel.usb.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import com.dallevel.rest.PhotoSubmissionClient;

/**
 * Texts a link: through the device's own SMS where it has telephony, otherwise (full version
 * only) through the web service.
 */
public class SmsService {

	/**
	 * phoneNumbers is comma separated. Returns false if any message could not be sent.
	 */
	public static boolean send(Context context, String phoneNumbers, String message) {
		try {
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				SmsManager smsManager = SmsManager.getDefault();
				for (String number : phoneNumbers.split(",")) {
					if (!number.trim().isEmpty()) {
						smsManager.sendMultipartTextMessage(number.trim(), null, smsManager.divideMessage(message), null, null);
					}
				}
				return true;
			}
			if (Version.isPro(context)) {
				PhotoShareClient.createService(context).sendSms(PhotoSubmissionClient.getUsername(context), phoneNumbers, message);
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
