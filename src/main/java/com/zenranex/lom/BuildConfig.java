package com.zenranex.lom;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
