package com.gartenex.cpenservice;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
