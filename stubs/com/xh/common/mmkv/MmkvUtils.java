// Stand-in for the maker's common module key-value store (com.xh.common.mmkv), which wraps MMKV:
// here the values live in one SharedPreferences file. init() opens it; until then it is opened on
// first use with the application context.
package com.xh.common.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import com.xh.xhcore.common.base.XhBaseApplication;

public final class MmkvUtils {

    private static final String FILE_NAME = "xh_common_mmkv";

    private static SharedPreferences preferences;

    private MmkvUtils() {
    }

    public static synchronized void init(XhBaseApplication application) {
        preferences = application.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        SharedPreferences sp = preferences();
        return sp != null && sp.contains(key);
    }

    public static void encode(String key, long value) {
        SharedPreferences sp = preferences();
        if (sp != null) {
            sp.edit().putLong(key, value).apply();
        }
    }

    public static long decodeLong(String key, long defaultValue) {
        SharedPreferences sp = preferences();
        return sp == null ? defaultValue : sp.getLong(key, defaultValue);
    }

    private static synchronized SharedPreferences preferences() {
        if (preferences == null && XhBaseApplication.mContext != null) {
            preferences = XhBaseApplication.mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }
}
