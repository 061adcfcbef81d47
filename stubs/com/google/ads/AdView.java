/*
 * Stand-in for the old AdMob SDK's banner view: a plain, empty view that RadioScreen adds to its
 * layout. It loads and shows no ads. Only the members RadioScreen calls are here.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	/**
	 * Ignores size and unit, which AdMob uses.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
