package com.zenvaria.airair;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
