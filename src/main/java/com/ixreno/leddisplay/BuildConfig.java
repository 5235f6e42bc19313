package com.ixreno.leddisplay;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
