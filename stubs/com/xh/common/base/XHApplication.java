// Stand-in for the maker's common module application (com.xh.common.base): keeps the application
// context in a static for the common module's helpers.
package com.xh.common.base;

import android.content.Context;

import com.xh.xhcore.common.base.XhBaseApplication;

public class XHApplication extends XhBaseApplication {

    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }
}
