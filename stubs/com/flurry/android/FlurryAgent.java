/*
 * Stand-in for the Flurry analytics SDK: it sends nothing and only logs each call under the tag
 * "FlurryAgent". Only the members RadioScreen calls are here.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onPageView() {
		Log.i(TAG, "page view");
	}

	/**
	 * Ignores both arguments; real Flurry starts an analytics session.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end");
	}
}
