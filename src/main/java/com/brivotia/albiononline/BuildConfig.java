package com.brivotia.albiononline;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.brivotia.albiononline";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.31.004.330475";
    public static final int VERSION_CODE = 330475;
    public static final boolean DEBUG = false;
}
