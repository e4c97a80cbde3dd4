package com.sensorsdata.analytics.android.sdk;

/**
 * Stand-in for the device platform of the maker's Sensors Analytics build (not in the public SDK).
 */
public enum PlatformType {
    /** Learning pad. */
    ZTY_PAD
}
