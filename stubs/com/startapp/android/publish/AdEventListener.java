package com.startapp.android.publish;

/**
 * Stand-in for the StartApp ad SDK: hears whether an ad loaded.
 */
public interface AdEventListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
