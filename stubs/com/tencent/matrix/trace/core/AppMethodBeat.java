package com.tencent.matrix.trace.core;

import android.app.Activity;

/**
 * Stand-in for Tencent Matrix's method tracer (its build plugin wrote these calls into the code).
 * No tracing here: every call does nothing.
 */
public final class AppMethodBeat {
    private AppMethodBeat() {
    }

    /** Method entry. */
    public static void i(int methodId) {
    }

    /** Method exit. */
    public static void o(int methodId) {
    }

    /** Window focus change of an activity. */
    public static void at(Activity activity, boolean isFocus) {
    }
}
