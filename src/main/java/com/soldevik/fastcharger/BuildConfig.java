package com.soldevik.fastcharger;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
