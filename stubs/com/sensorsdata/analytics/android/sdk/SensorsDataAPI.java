package com.sensorsdata.analytics.android.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Sensors Analytics SDK entry point. Nothing is sent anywhere: after
 * {@link #startWithConfigOptions} every event is recorded in memory, readable with
 * {@link #getRecordedEvents()}.
 */
public class SensorsDataAPI {
    private static final SensorsDataAPI INSTANCE = new SensorsDataAPI();

    private final List<Event> events = new ArrayList<>();
    private volatile boolean started;

    /** One recorded event: its name and properties. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> properties;

        Event(String name, Map<String, Object> properties) {
            this.name = name;
            this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        }

        @Override
        public String toString() {
            return name + properties;
        }
    }

    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
        INSTANCE.started = true;
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("platformType", options.platformType);
        properties.put("serverUrl", options.serverUrl);
        properties.put("autoTrackEventType", options.autoTrackEventType);
        properties.put("javaScriptBridge", options.javaScriptBridge);
        properties.put("anonymousId", options.anonymousId);
        INSTANCE.record("$Start", properties);
    }

    public static SensorsDataAPI sharedInstance(Context context) {
        return INSTANCE;
    }

    public static SensorsDataAPI sharedInstance() {
        return INSTANCE;
    }

    /** Records fragment page views from now on. */
    public void trackFragmentAppViewScreen() {
        record("$TrackFragmentAppViewScreen", Collections.emptyMap());
    }

    public void login(String loginId, JSONObject properties) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("loginId", loginId);
        values.put("properties", properties == null ? null : properties.toString());
        record("$SignUp", values);
    }

    /** Events recorded since start, oldest first. */
    public List<Event> getRecordedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** Adds one event when the SDK was started (an unstarted SDK records nothing). */
    void record(String name, Map<String, Object> properties) {
        if (!started) {
            return;
        }
        synchronized (events) {
            events.add(new Event(name, properties));
        }
    }
}
