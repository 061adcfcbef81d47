/*
 * Stand-in for the push-ad notification SDK: it shows no notifications and only logs each call
 * under the tag "PushNotification". Only the members RadioScreen calls are here.
 */
package com.adnotify;

import android.content.Context;
import android.util.Log;

public class PushNotification {

	private static final String TAG = "PushNotification";

	public PushNotification(Context context, String appId) {
	}

	public void startNotifications() {
		Log.i(TAG, "start notifications");
	}

	public void stopNotifications() {
		Log.i(TAG, "stop notifications");
	}
}
