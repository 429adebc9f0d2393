package com.zendarex.bluffwars;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
