package com.xh.xhcore.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.xh.xhcore.common.http.strategy.LogUtils;

/**
 * Stand-in for the maker's xhcore JSON helper, backed by Gson.
 */
public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /** The JSON text read as clazz; null for null or empty text, or text that is not such JSON. */
    public static <T> T parseObject(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException | IllegalStateException e) {
            LogUtils.e("JsonUtil", "parseObject " + clazz.getName() + " failed: " + e);
            return null;
        }
    }
}
