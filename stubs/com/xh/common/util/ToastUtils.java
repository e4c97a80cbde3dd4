// Stand-in for the maker's common module toast helper (com.xh.common.util): hands the text to the
// app's own toast helper, com.xh.android.utils.ToastUtils, which shows it near the bottom of the
// screen.
package com.xh.common.util;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showShort(String msg) {
        com.xh.android.utils.ToastUtils.showShort(msg);
    }

    public static void showBottomShort(String msg) {
        com.xh.android.utils.ToastUtils.showShort(msg);
    }
}
