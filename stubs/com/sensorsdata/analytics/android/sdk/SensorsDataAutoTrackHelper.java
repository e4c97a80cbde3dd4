/*
 * Each hook becomes one in-memory record through SensorsDataAPI.record, which drops it until the
 * SDK is started; unlike the real SDK, no hook here checks the auto-track event types given at
 * start or any ignored view or page.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Sensors Analytics auto-track hooks (its build plugin wrote these calls into
 * the code). Each call is recorded by {@link SensorsDataAPI}; nothing is sent, and
 * loadDataWithBaseURL2 does not load the page again (the callers load it themselves).
 */
public final class SensorsDataAutoTrackHelper {
    private SensorsDataAutoTrackHelper() {
    }

    public static void trackViewOnClick(View view) {
        Map<String, Object> properties = describe(view);
        SensorsDataAPI.sharedInstance().record("$AppClick", properties);
    }

    public static void trackListView(AdapterView<?> parent, View view, int position) {
        Map<String, Object> properties = describe(parent);
        properties.put("position", position);
        SensorsDataAPI.sharedInstance().record("$AppClick", properties);
    }

    public static void loadDataWithBaseURL2(WebView webView, String baseUrl, String data,
                                            String mimeType, String encoding, String historyUrl) {
        Map<String, Object> properties = describe(webView);
        properties.put("baseUrl", baseUrl);
        properties.put("mimeType", mimeType);
        properties.put("length", data == null ? 0 : data.length());
        SensorsDataAPI.sharedInstance().record("$WebViewLoad", properties);
    }

    public static void trackOnHiddenChanged(Object fragment, boolean hidden) {
        Map<String, Object> properties = describeFragment(fragment);
        properties.put("hidden", hidden);
        SensorsDataAPI.sharedInstance().record("$FragmentHiddenChanged", properties);
    }

    /**
     * Records a page view even when trackFragmentAppViewScreen was never called, whereas the real
     * SDK tracks fragment pages only once that is enabled.
     */
    public static void trackFragmentResume(Object fragment) {
        SensorsDataAPI.sharedInstance().record("$AppViewScreen", describeFragment(fragment));
    }

    public static void onFragmentViewCreated(Object fragment, View rootView, Bundle savedInstanceState) {
        SensorsDataAPI.sharedInstance().record("$FragmentViewCreated", describeFragment(fragment));
    }

    public static void trackFragmentSetUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        Map<String, Object> properties = describeFragment(fragment);
        properties.put("visible", isVisibleToUser);
        SensorsDataAPI.sharedInstance().record("$FragmentUserVisibleHint", properties);
    }

    private static Map<String, Object> describe(View view) {
        Map<String, Object> properties = new LinkedHashMap<>();
        if (view == null) {
            return properties;
        }
        properties.put("elementType", view.getClass().getName());
        int id = view.getId();
        if (id != View.NO_ID) {
            String name = String.valueOf(id);
            try {
                name = view.getResources().getResourceEntryName(id);
            } catch (Resources.NotFoundException | NullPointerException ignored) {
                // an id without a resource name keeps its number
            }
            properties.put("elementId", name);
        }
        return properties;
    }

    private static Map<String, Object> describeFragment(Object fragment) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("screenName", fragment == null ? null : fragment.getClass().getName());
        return properties;
    }
}
