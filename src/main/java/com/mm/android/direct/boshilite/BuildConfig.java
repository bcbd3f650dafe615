package com.mm.android.direct.boshilite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
