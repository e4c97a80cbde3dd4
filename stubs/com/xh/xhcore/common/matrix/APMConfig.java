package com.xh.xhcore.common.matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's xhcore APM (performance monitoring) settings. Only holds the values:
 * there is no monitoring engine here.
 */
public class APMConfig {
    private boolean enable;
    private final List<String> splashActivities = new ArrayList<>();

    public APMConfig setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public APMConfig setSplashActivities(String... activities) {
        splashActivities.clear();
        if (activities != null) {
            splashActivities.addAll(Arrays.asList(activities));
        }
        return this;
    }
}
