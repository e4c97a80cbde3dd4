package com.xh.xhcore.common.config;

import com.xh.xhcore.common.matrix.APMConfig;

/**
 * Stand-in for the maker's xhcore app configuration: hot-patch (Tinker) and APM settings plus
 * build facts, with defaults that the app overrides.
 */
public class BaseXHAppConfig {
    public TinkerConfig getTinkerConfig() {
        return new TinkerConfig();
    }

    public APMConfig getAPMConfig() {
        return new APMConfig();
    }

    public boolean isAppBuildTypeDebug() {
        return false;
    }

    public String getBuildTimeMillisFormatted() {
        return "";
    }
}
