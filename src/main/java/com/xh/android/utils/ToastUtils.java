/*
 * Shows short or long toasts built from a custom layout on the application context. Any calling
 * thread is marshalled to the main thread first. Only one toast is tracked at a time, and it is
 * canceled before a new one shows. If building the custom toast throws, a standard platform toast
 * is shown instead. A small table maps known error codes to messages.
 */
package com.xh.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.common.R;
import com.xh.xhcore.common.base.XhBaseApplication;

/**
 * Toast统一管理类
 */
public final class ToastUtils {

    /**
     * Internal duration codes, mapped to Toast.LENGTH_* in showToast; any value other than 1
     * becomes short.
     */
    private static final int DURATION_LONG = 1;
    private static final int DURATION_SHORT = 0;

    private ToastUtils() {
        throw new UnsupportedOperationException("ToastUtils cannot be instantiated");
    }

    /**
     * Bound to the main looper, so runnables posted from worker threads run on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Codes not in this map make showToast(int) show nothing.
     */
    private static final SparseArray<String> ERROR_CODE_MSG_MAP = new SparseArray<>();

    static {
        ERROR_CODE_MSG_MAP.put(107000429, "您发送请求太频繁，请休息一会儿！");
    }

    /**
     * Read and written only inside showInnerToast, which always runs on the main thread.
     */
    private static Toast sCurrentToast;

    /**
     * The int here is an error code looked up in the map, not a string resource id as in
     * showShort(int).
     */
    public static void showToast(int errorCode) {
        String msg = ERROR_CODE_MSG_MAP.get(errorCode);
        if(!TextUtils.isEmpty(msg)) {
            showShort(msg);
        }
    }

    public static void showShort(String msg) {
        showToast(msg, DURATION_SHORT);
    }

    public static void showToast(String msg) {
        showToast(msg, DURATION_SHORT);
    }

    public static void showLong(String msg) {
        showToast(msg, DURATION_LONG);
    }

    public static void showShort(int resId) {
        // The resource is resolved on the calling thread. If the application context is not yet
        // set, this throws there.
        showShort(getApplicationContext().getString(resId));
    }

    public static void showLong(int resId) {
        showLong(getApplicationContext().getString(resId));
    }

    private static void showToast(CharSequence text, int duration) {
        // A null or empty text becomes "", so a blank toast still appears.
        final CharSequence targetText = TextUtils.isEmpty(text) ? "" : text;
        final int finalDuration = duration == DURATION_LONG
                ? Toast.LENGTH_LONG
                : Toast.LENGTH_SHORT;
        // The context is fetched when the runnable runs, not when it is created.
        Runnable runnable = () -> showInnerToast(getApplicationContext(), targetText, finalDuration);
        // On the main thread the toast shows synchronously; from any other thread it is posted and
        // shows later.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    private static void showInnerToast(Context context, CharSequence text, int duration) {
        // Canceling first keeps toasts from queueing up behind each other.
        cancelCurrentToast();

        try {
            View view = LayoutInflater.from(context).inflate(R.layout.view_toast, null, false);
            ((TextView)view.findViewById(R.id.tvToastMsg)).setText(text);

            Toast toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(duration);
            // The toast sits 96dp above the bottom, e.g. 192px at density 2.0.
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dpToPx(context, 96));
            sCurrentToast = toast;
            sCurrentToast.show();
        } catch (RuntimeException e) {
            sCurrentToast = Toast.makeText(context, text, duration);
            sCurrentToast.show();
        }
    }

    private static void cancelCurrentToast() {
        if (sCurrentToast != null) {
            sCurrentToast.cancel();
            sCurrentToast = null;
        }
    }

    private static Context getApplicationContext() {
        // Every show path depends on this static being set; otherwise IllegalStateException is
        // thrown.
        if(XhBaseApplication.mContext == null) {
            throw new IllegalStateException("XhBaseApplication.mContext has not been initialized");
        }
        return XhBaseApplication.mContext.getApplicationContext();
    }

    private static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 96dp at density 1.5 gives 144.
        return Math.round(dp * scale);
    }

}
