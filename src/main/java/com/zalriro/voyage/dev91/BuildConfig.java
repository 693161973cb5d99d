package com.zalriro.voyage.dev91;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
