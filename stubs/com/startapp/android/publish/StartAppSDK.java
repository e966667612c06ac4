package com.startapp.android.publish;

import android.app.Activity;

/**
 * Stand-in for the StartApp ad SDK: offline, there is nothing to set up.
 */
public class StartAppSDK {

	/**
	 * Empty here, unlike StartApp's real setup.
	 */
	public static void init(Activity activity, String appId, boolean returnAds) {
	}
}
