package com.xh.xhcore.common.http.strategy;

import android.util.Log;

/**
 * Stand-in for the maker's xhcore log helper: writes to android.util.Log.
 */
public final class LogUtils {
    private static final String DEFAULT_TAG = "XHLog";

    private LogUtils() {
    }

    public static void d(String msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag == null ? DEFAULT_TAG : tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag == null ? DEFAULT_TAG : tag, String.valueOf(msg));
    }

    public static void e(Throwable throwable) {
        Log.e(DEFAULT_TAG, String.valueOf(throwable), throwable);
    }
}
