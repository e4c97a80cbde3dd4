// Stand-in for the maker's common module activity tracking (com.xh.common.app): keeps AppManager's
// list of live activities and counts the time an activity of the app is in the foreground.
// Subclasses override the callbacks and call super.
package com.xh.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AppActivityLifecycleManager implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppManager.addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppManager.onForeground(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppManager.onBackground(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppManager.removeActivity(activity);
    }
}
