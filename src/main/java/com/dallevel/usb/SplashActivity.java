/*
 * Splash screen that fades in a text view, restores the unlock and single-use flags from
 * preferences, and starts background fetches of store and purchase data. It then opens
 * MainActivity after one second. onPause cancels that pending launch, so leaving early does not
 * open MainActivity.
 */
package com.dallevel.usb;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallevel.usb.util.BillingService;
import com.dallevel.usb.util.BitmapUtils;
import com.dallevel.usb.util.UserPurchaseService;

import java.io.File;

// one second splash screen while store and purchase info is fetched

public class SplashActivity extends Activity {

	private TextView view;
	/**
	 * Created on the UI thread with the activity, so anything posted through it runs there.
	 */
	private Handler handler = new Handler();

	private Runnable goToMain = new Runnable() {
		@Override
		public void run() {
			goToMainActivity();
		}
	};

	/**
	 * Can be called from any thread because the update is posted to the UI thread.
	 */
	public void setText(final String txt) {
		handler.post(new Runnable() {
			public void run() {
				view.setText(txt);
			}
		});
	}

	private final Activity activity = this;
	private BillingService billingService;

	/**
	 * Runs on a worker thread that onResume starts; billingService is assigned here, so it stays
	 * null until this thread runs.
	 */
	private Runnable fetchStoreInfo = new Runnable() {
		@Override
		public void run() {
			billingService = new BillingService(activity);
			// The four store queries run only when a network is active, and in this order.
			if (isConnected()) {
				billingService.getAvailableSubscriptions();
				billingService.getPurchasedSubscriptions();
				billingService.getAvailablePurchases();
				billingService.getPurchasedProducts();
			}
		}
	};

	private Runnable fetchShopifyInfo = new Runnable() {
		@Override
		public void run() {
			UserPurchaseService.getPurchases(activity);
		}
	};

	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Requesting no title must happen before setContentView or the window feature cannot be
		// changed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		view = (TextView) findViewById(R.id.textView);

		Animator alphaAnimation = AnimatorInflater.loadAnimator(this, R.animator.alpha);
		alphaAnimation.setTarget(view);
		alphaAnimation.start();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		long singleUseDate = prefs.getLong("singleUseExpiry", -1);
		// The single-use flag is set only while the saved expiry time is still in the future; -1
		// means it was never stored.
		if (singleUseDate > 0 && singleUseDate > System.currentTimeMillis()) {
			BillingService.setSingleUseActive(true);
		}
		if (prefs.getBoolean("hasUnlock", false)) {
			BillingService.setHasUnlock(true);
		}

		File file = this.getFilesDir();
		System.out.println(file.getAbsolutePath());
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String path = prefs.getString("backgroundImage", null);
		if (path != null) {
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				// Real metrics include system bars, so the background covers the full screen on
				// JELLY_BEAN_MR1 and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
				} else {
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
				}
				int requiredHeight = metrics.heightPixels;
				int requiredWidth = metrics.widthPixels;

				Bitmap background = BitmapUtils.memoryEfficientResize(new File(path), requiredHeight, requiredWidth);

				if (background != null) {
					View root = findViewById(R.id.root);
					root.setBackground(new BitmapDrawable(background));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Both fetches run on new threads each time the activity resumes.
		new Thread(fetchStoreInfo).start();
		new Thread(fetchShopifyInfo).start();

		// MainActivity opens after 1000 ms unless onPause removes this callback first.
		handler.postDelayed(goToMain, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(goToMain);
		try {
			// The catch absorbs the case where the fetch thread has not yet assigned
			// billingService.
			billingService.disconnect();
		} catch (Exception e) {

		}
	}

	public void goToMainActivity() {
		Intent mainActivity = new Intent(this, MainActivity.class);
		startActivity(mainActivity);
	}
}
