package com.xh.aitutor;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.xh.aitutor";
    public static final String BUILD_TIME_MILLIS_FORMATTED = "20260703/15:32:12.684";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean TINKER_ENABLE = true;
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "v1.0.15.20260703";
}
