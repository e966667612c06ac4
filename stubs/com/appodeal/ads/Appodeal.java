package com.appodeal.ads;

import android.app.Activity;

/**
 * Stand-in for the Appodeal ad SDK: offline, it never has an ad loaded, so nothing is shown.
 */
public class Appodeal {

	public static void initialize(Activity activity, String appKey, int adTypes) {
	}

	/**
	 * Always false, unlike Appodeal's real check.
	 */
	public static boolean isLoaded(int adTypes) {
		return false;
	}

	public static void show(Activity activity, int adTypes) {
	}
}
