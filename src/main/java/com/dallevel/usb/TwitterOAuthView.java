/*
 * Stand-in for the Twitter OAuth sign-in view. Twitter sign-in is a remote sign-in service that
 * is not rebuilt here: start() makes no network call and hands the Listener a locally made
 * twitter4j AccessToken, so the code that stores and uses the token can run.
 */
package com.dallevel.usb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.UUID;

import twitter4j.auth.AccessToken;

public class TwitterOAuthView extends View {

	public enum Result {
		SUCCESS,
		CANCELLATION,
		REQUEST_TOKEN_ERROR,
		AUTHORIZATION_ERROR,
		ACCESS_TOKEN_ERROR
	}

	public interface Listener {
		void onSuccess(TwitterOAuthView view, AccessToken accessToken);

		void onFailure(TwitterOAuthView view, Result result);
	}

	public TwitterOAuthView(Context context) {
		super(context);
	}

	public TwitterOAuthView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Signs in and reports the access token to the listener on the UI thread. The consumer key,
	 * secret and callback URL are what a real sign-in would send; the stand-in needs none of them.
	 */
	public void start(String consumerKey, String consumerSecret, String callbackUrl, boolean dummyCallbackUrl, final Listener listener) {
		final AccessToken token = new AccessToken("0-" + UUID.randomUUID().toString().replace("-", ""),
				UUID.randomUUID().toString().replace("-", ""));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(TwitterOAuthView.this, token);
			}
		});
	}
}
