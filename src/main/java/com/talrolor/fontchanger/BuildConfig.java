package com.talrolor.fontchanger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
