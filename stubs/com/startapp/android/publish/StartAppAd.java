package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the StartApp ad SDK: offline, a load gives an empty ad at once, and showing it uses
 * it up with nothing on screen. The context is not used, as it is built before the activity has one.
 */
public class StartAppAd {

	private Ad ad;

	public StartAppAd(Context context) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState) {
	}

	public void loadAd() {
		loadAd(null);
	}

	/**
	 * Succeeds at once; StartApp fetches ads over the network.
	 */
	public void loadAd(AdEventListener listener) {
		ad = new Ad();
		if (listener != null) {
			listener.onReceiveAd(ad);
		}
	}

	public boolean isReady() {
		return ad != null;
	}

	public void showAd() {
		ad = null;
	}
}
