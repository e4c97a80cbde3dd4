/*
 * Small helpers for empty lists, activity state, stopping the app's started services and
 * formatting second counts. The larger part handles failed requests. httpFailed first offers a tip
 * dialog; if none is shown, it parses the request's business error JSON and hands its "msg" string
 * to httpFailedMsg. httpFailedMsg shows an alert dialog or a toast, and each step falls back to
 * tip info or a custom message on failure. getHttpFailedMsg pulls out the same nested message as
 * text, without any UI.
 */
package com.xh.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.android.bean.RequestFailBean;
import com.xh.android.bean.UniversalErrorBean;
import com.xh.android.dialog.AlertDialogFragment;
import com.xh.view.TipDialogHelper;

import java.util.List;
import java.util.Locale;

/**
 * 工具类类
 */
public class Utils {

    /**
     * list是否为空
     */
    public static boolean isListEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * activity是否处于销毁状态
     */
    public static boolean isActivityDestroyed(Activity activity) {
        // && binds tighter than ||: null returns true first, isDestroyed is checked only on API
        // 17+, and isFinishing is checked on every version.
        return null == activity || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed() || activity.isFinishing();
    }

    /**
     * 关闭本应用进程中已启动的Service
     */
    public static void stopAppServices(Application application) {
        if (null != application) {
            ActivityManager am = (ActivityManager) application.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            // At most 100 running services are examined.
            List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(100);
            for (int i = 0; i < runningServiceInfos.size(); i++) {
                ActivityManager.RunningServiceInfo serviceInfo = runningServiceInfos.get(i);
                // Only services whose process name equals the package name match, so services in a
                // separately named process such as "pkg:remote" are left running.
                if (serviceInfo.process.equals(application.getPackageName())) {
                    // Services that are only bound and not started are skipped.
                    if (serviceInfo.started) {
                        Intent intentService = new Intent();
                        intentService.setComponent(serviceInfo.service);
                        application.stopService(intentService);
                    }
                }
            }
        }
    }

    /**
     * time is in seconds, e.g. 125 gives "2分5秒" and 59 gives "59秒".
     */
    public static String getFormatTime(long time) {
        String sb;
        if (time < 60) {
            sb = String.format(Locale.getDefault(), "%d秒", time);
        } else {
            long min = time / 60;
            sb = String.format(Locale.getDefault(), "%d分%d秒", min, time - min * 60);
        }
        return sb;
    }

    /**
     * 服务器返回后处理TipInfo信息
     *
     * @param activity
     * @param info
     * @return 是否弹框TipDialog
     */
    public static boolean isShowTipDialogWhenHttpFail(Activity activity, RequestFailBean info) {
        // info is dereferenced here, so callers must pass a non-null value; httpFailed checks this
        // first.
        return TipDialogHelper.showTipDialog(activity, info.getErrorCode(), info.getAppendInfo(), info.getUploadInfo());
    }

    /**
     * 标准 http 请求失败处理
     *
     * @param activity
     * @param info 请求失败相关对象
     */
    public static void httpFailed(FragmentActivity activity, RequestFailBean info) {
        if (null == info) {
            return;
        }
        try {
            if (isActivityDestroyed(activity)) {
                return;
            }

            // The message path runs only when no tip dialog was shown.
            if (!isShowTipDialogWhenHttpFail(activity, info)) {
                String json = info.getBusinessErrorMsg();
                // Unparseable JSON, a non-object or a missing "msg" field all throw here and end
                // in the catch below.
                JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
                String jsonObjectStr = jsonObject.get("msg").getAsString();
                if (!TextUtils.isEmpty(jsonObjectStr)) {
                    httpFailedMsg(activity, jsonObjectStr);
                } else {
                    // If "msg" is empty, the bean's tip info is toasted instead.
                    ToastUtils.showLong(info.getTipInfo());
                }
            }
        } catch (Exception e) {
            Log.e(Utils.class.getSimpleName(), e.getMessage());
            String customMsg = info.getCustomMsg();
            // On any failure a toast appears only if a custom message exists; otherwise nothing is
            // shown.
            if (!TextUtils.isEmpty(customMsg)) {
                ToastUtils.showLong(customMsg);
            }
        }

    }

    public static void httpFailedMsg(FragmentActivity activity, String scMsg) {
        try {
            // scMsg is expected to be a JSON UniversalErrorBean. Gson returns null for an empty
            // string, and the NPE on the next line is caught below.
            UniversalErrorBean bean = new Gson().fromJson(scMsg, UniversalErrorBean.class);
            // Type 0 gets a confirm-only dialog; any other type is toasted.
            if (bean.getType() == 0) {
                UniversalErrorBean.MessageClickEvent messageClickEvent = null;
                List<UniversalErrorBean.MessageClickEvent> messageClicks;
                // The first click event's text becomes the confirm button label; without one, a
                // default label is used.
                if (!isListEmpty((messageClicks = bean.getMessageClicks()))) {
                    messageClickEvent = messageClicks.get(0);
                }
                new AlertDialogFragment()
                        .setTitle(bean.getTitle())
                        .setContent(bean.getMsg())
                        .setHideCancel(true)
                        .setConfirmText(null == messageClickEvent ? "好的，我知道" : messageClickEvent.getMsg()).show(activity.getSupportFragmentManager());
            } else {
                ToastUtils.showLong(bean.getMsg());
            }
        } catch (Exception e) {
            Log.e(Utils.class.getSimpleName(), e.getMessage());
            // If parsing fails, the raw string itself is toasted.
            ToastUtils.showLong(scMsg);
        }
    }

    public static String getHttpFailedMsg(RequestFailBean info) {
        if (null == info) {
            return null;
        }
        String msg = null;
        try {
            String json = info.getBusinessErrorMsg();
            JsonParser parser = new JsonParser();
            JsonObject o = parser.parse(json).getAsJsonObject();
            // The message is nested twice. The outer JSON's "msg" is itself a JSON string with its
            // own "msg", e.g. {"msg":"{\"msg\":\"text\"}"} yields "text".
            msg = parser.parse(o.get("msg").getAsString()).getAsJsonObject().get("msg").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any parse failure leaves msg null. It then falls back to tip info, then to the custom
        // message, and may still end null or empty.
        if (TextUtils.isEmpty(msg)) {
            msg = info.getTipInfo();
        }

        if (TextUtils.isEmpty(msg)) {
            msg = info.getCustomMsg();
        }
        return msg;
    }

}
