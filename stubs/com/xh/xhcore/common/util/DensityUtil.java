package com.xh.xhcore.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.xh.xhcore.common.base.XhBaseApplication;

/**
 * Stand-in for the maker's xhcore density helper.
 */
public final class DensityUtil {
    private DensityUtil() {
    }

    /** dp to pixels with the application's display density, rounded. */
    public static int dp2px(float dp) {
        return (int) (dp * metrics().density + 0.5f);
    }

    /** Puts the activity's density back to the device default (undoes any density adaptation). */
    public static void setDefault(Activity activity) {
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        DisplayMetrics own = activity.getResources().getDisplayMetrics();
        own.density = system.density;
        own.scaledDensity = system.scaledDensity;
        own.densityDpi = system.densityDpi;
    }

    private static DisplayMetrics metrics() {
        Context context = XhBaseApplication.mContext;
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }
}
