package com.cyveren.pad;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
