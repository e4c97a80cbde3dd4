package com.xh.xhcore.common.base;

import android.app.Application;
import android.content.Context;

import com.xh.xhcore.common.config.BaseXHAppConfig;

/**
 * Stand-in for the maker's xhcore base application: keeps the application context and package
 * name in statics for the library's helpers. The app's configuration (getAppConfig) fed the
 * maker's hot-patch and APM engines, which are not part of this stand-in.
 */
public class XhBaseApplication extends Application {
    public static Context mContext;
    public static String sPackageName;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        sPackageName = getPackageName();
    }

    /** The app's configuration; subclasses return their own. */
    public BaseXHAppConfig getAppConfig() {
        return new BaseXHAppConfig();
    }
}
