package com.xh.xhcore.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.xh.xhcore.common.base.XhBaseApplication;

/**
 * Stand-in for the maker's xhcore screen helper.
 */
public final class XHScreenUtil {
    private XHScreenUtil() {
    }

    /** The shorter side of the whole display (system bars included), in pixels. */
    @SuppressWarnings("deprecation")
    public static int getRealScreenShortSide() {
        DisplayMetrics metrics = new DisplayMetrics();
        Context context = XhBaseApplication.mContext;
        WindowManager wm = context == null ? null : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics = Resources.getSystem().getDisplayMetrics();
        }
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
