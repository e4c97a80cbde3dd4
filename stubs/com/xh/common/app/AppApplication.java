// Stand-in for the maker's common module application base (com.xh.common.app): on start it
// registers the activity tracking behind AppManager. The maker's base also handed getAppConfig()
// to xhcore's hot-patch and APM engines, which are not part of this stand-in. The signed-in user
// comes from UserManager.
package com.xh.common.app;

import com.xh.common.base.XHApplication;
import com.xh.common.manager.UserManager;

public class AppApplication extends XHApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new AppActivityLifecycleManager());
    }

    public static String getXHUserId() {
        return UserManager.getInstance().getUserId();
    }

    public static String getSchoolId() {
        return UserManager.getInstance().getSchoolId();
    }
}
