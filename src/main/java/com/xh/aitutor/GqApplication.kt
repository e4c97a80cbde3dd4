/*
 * Application entry point. On creation it registers an activity lifecycle callback, carries over
 * today's usage time from a stored request, starts and logs in the analytics SDK, and creates the
 * subscription gate. The lifecycle callback runs a file-permission check on each started activity
 * and resets display density on each resume. For BaseActivity instances, a grant initialises MMKV
 * before the activity's post-permission work runs. getAppConfig hands GqAppConfig to the base
 * application.
 */
package com.xh.aitutor

import android.Manifest
import android.app.Activity
import com.sensorsdata.analytics.android.sdk.PlatformType
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.UserProperty
import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.aitutor.subscription.SubscriptionGateController
import com.xh.android.base.BaseActivity
import com.xh.android.utils.PermissionHelper
import com.xh.common.app.AppActivityLifecycleManager
import com.xh.common.app.AppApplication
import com.xh.common.app.AppManager
import com.xh.common.mmkv.MmkvUtils
import com.xh.common.utils.TimeUtils
import com.xh.xhcore.common.base.XhBaseApplication
import com.xh.xhcore.common.config.BaseXHAppConfig
import com.xh.xhcore.common.http.strategy.LogUtils
import com.xh.xhcore.common.util.DensityUtil
import com.xh.xhcore.common.util.XHDeviceUtil
import com.xh.xhcore.common.util.XhPermissionUtil

class GqApplication : AppApplication() {
    private val SA_SERVER_URL = ""

    override fun onCreate() {
        AppMethodBeat.i(2117)
        // Runs first, so the parent's setup is done before the callback registration and
        // usage-time check below.
        super.onCreate()
        registerActivityLifecycleCallbacks(AppLifecycleManager())
        // The stored request is read only with read-external-storage permission; without it no
        // usage time is added.
        if (XhPermissionUtil.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            val request = AppManager.getRequest()
            if (request != null) {
                // Time is carried over only when upload time and now give the same start-of-day
                // value, e.g. uploaded 09:00 and now 15:00 the same day adds useTime, while an
                // upload from the previous evening adds nothing.
                val sameDay = TimeUtils.getStartOfDay(request.uploadTime) == TimeUtils.getStartOfDay(
                    System.currentTimeMillis()
                )
                if (sameDay) {
                    AppManager.addTime(request.useTime)
                }
            }
        }
        initSensorsDataAPI()
        SubscriptionGateController.getInstance(this)
        AppMethodBeat.o(2117)
    }

    private fun initSensorsDataAPI() {
        AppMethodBeat.i(2120)
        // 初始化 SDK 的配置
        val sensorsDataConfig = SAConfigOptions(PlatformType.ZTY_PAD, SA_SERVER_URL)
        sensorsDataConfig
            //  设置需要全埋点采集的事件
            .setAutoTrackEventType(15)
            .enableJavaScriptBridge(true)
            .setAnonymousId(XHDeviceUtil.getUUID(this))
        SensorsDataAPI.startWithConfigOptions(this, sensorsDataConfig)
        SensorsDataAPI.sharedInstance(this)
            .trackFragmentAppViewScreen()
        // Logs in with the XH user id and attaches the school id as a user property, serialised to
        // JSON.
        SensorsDataAPI.sharedInstance()
            .login(
                AppApplication.getXHUserId(),
                UserProperty(AppApplication.getSchoolId()).toJson()
            )
        AppMethodBeat.o(2120)
    }

    inner class AppLifecycleManager : AppActivityLifecycleManager() {

        override fun onActivityStarted(activity: Activity) {
            AppMethodBeat.i(2144)
            super.onActivityStarted(activity)
            // Runs on every activity start, so the permission check repeats each time any activity
            // is started, not just once.
            checkPermission(activity)
            AppMethodBeat.o(2144)
        }

        override fun onActivityResumed(activity: Activity) {
            AppMethodBeat.i(2147)
            super.onActivityResumed(activity)
            try {
                // Exceptions from the density reset are logged and swallowed so they do not escape
                // the lifecycle callback.
                DensityUtil.setDefault(activity)
            } catch (e: Exception) {
                LogUtils.e(e)
            }
            AppMethodBeat.o(2147)
        }

        /**
         * 检查权限
         */
        private fun checkPermission(activity: Activity) {
            AppMethodBeat.i(2149)
            // Only BaseActivity offers workAfterFilePermission, so other activities get the same
            // check with no grant callback.
            if (activity is BaseActivity) {
            PermissionHelper.checkFilePermission(activity, object : PermissionHelper.IPermissionCallBack {
                override fun onGranted() {
                    AppMethodBeat.i(2127)
                    // 初始化mmkv对象
                    MmkvUtils.init(XhBaseApplication.mContext as XhBaseApplication)
                    activity.workAfterFilePermission()
                    AppMethodBeat.o(2127)
                }
            })
            } else {
                PermissionHelper.checkFilePermission(activity, null)
            }
            AppMethodBeat.o(2149)
        }
    }

    override fun getAppConfig(): BaseXHAppConfig {
        AppMethodBeat.i(2121)
        // A new GqAppConfig is built on every call; nothing is cached here.
        val baseXHAppConfig = GqAppConfig()
        AppMethodBeat.o(2121)
        return baseXHAppConfig
    }

}
