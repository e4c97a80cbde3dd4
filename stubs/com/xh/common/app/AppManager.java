// Stand-in for the maker's common module app manager (com.xh.common.app): the stack of live
// activities (appExit finishes them all) and the app's use time. Foreground time is counted per
// activity between resume and pause; after each count the day's total is stored as the use-time
// request, with the time it was stored as uploadTime.
package com.xh.common.app;

import android.app.Activity;
import android.os.SystemClock;

import com.xh.common.mmkv.MmkvUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class AppManager {

    private static final String KEY_UPLOAD_TIME = "app_manager_use_time_upload_time";
    private static final String KEY_USE_TIME = "app_manager_use_time";

    private static final Set<Activity> ACTIVITIES = new LinkedHashSet<>();
    private static final Map<Activity, Long> RESUMED_AT = new WeakHashMap<>();
    private static long useTime;

    private AppManager() {
    }

    /** The stored use-time record, or null when none was stored yet. */
    public static synchronized UseTimeRequest getRequest() {
        if (!MmkvUtils.contains(KEY_UPLOAD_TIME)) {
            return null;
        }
        return new UseTimeRequest(MmkvUtils.decodeLong(KEY_UPLOAD_TIME, 0L), MmkvUtils.decodeLong(KEY_USE_TIME, 0L));
    }

    /** Adds earlier use time (ms) to this run's total. */
    public static synchronized void addTime(long time) {
        useTime += time;
    }

    /** Finishes every live activity of the app. */
    public static void appExit() {
        List<Activity> activities;
        synchronized (AppManager.class) {
            activities = new ArrayList<>(ACTIVITIES);
            ACTIVITIES.clear();
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    static synchronized void addActivity(Activity activity) {
        ACTIVITIES.add(activity);
    }

    static synchronized void removeActivity(Activity activity) {
        ACTIVITIES.remove(activity);
        RESUMED_AT.remove(activity);
    }

    static synchronized void onForeground(Activity activity) {
        ACTIVITIES.add(activity);
        if (!RESUMED_AT.containsKey(activity)) {
            RESUMED_AT.put(activity, SystemClock.elapsedRealtime());
        }
    }

    static synchronized void onBackground(Activity activity) {
        Long resumedAt = RESUMED_AT.remove(activity);
        if (resumedAt == null) {
            return;
        }
        useTime += Math.max(0L, SystemClock.elapsedRealtime() - resumedAt);
        MmkvUtils.encode(KEY_UPLOAD_TIME, System.currentTimeMillis());
        MmkvUtils.encode(KEY_USE_TIME, useTime);
    }

    /** A use-time record: the total use time (ms) and when it was stored (epoch ms). */
    public static class UseTimeRequest {
        private final long uploadTime;
        private final long useTime;

        public UseTimeRequest(long uploadTime, long useTime) {
            this.uploadTime = uploadTime;
            this.useTime = useTime;
        }

        public long getUploadTime() {
            return uploadTime;
        }

        public long getUseTime() {
            return useTime;
        }
    }
}
