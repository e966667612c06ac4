package com.startapp.android.publish;

/**
 * Stand-in for the StartApp ad SDK: an empty ad.
 */
public class Ad {
}
