package com.xh.xhcore.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the maker's xhcore device helper. The device id is a random UUID made on first
 * use and kept in SharedPreferences, so it stays the same for this installation.
 */
public final class XHDeviceUtil {
    private static final String PREFS = "xhcore_device";
    private static final String KEY_UUID = "uuid";

    private XHDeviceUtil() {
    }

    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
