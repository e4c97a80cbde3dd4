/*
 * Supplies the app's configuration overrides. Patching starts from the parent's Tinker config,
 * with its on/off switch taken from a build flag. Performance monitoring is always enabled with a
 * fixed splash activity. Debug state and build time are read directly from build constants.
 */
package com.xh.aitutor

import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.common.app.AppConfig
import com.xh.xhcore.common.config.TinkerConfig
import com.xh.xhcore.common.matrix.APMConfig

class GqAppConfig : AppConfig() {
    override fun getTinkerConfig(): TinkerConfig {
        AppMethodBeat.i(2123)
        val tinkerConfig = super.getTinkerConfig()
            .setTinkerEnable(BuildConfig.TINKER_ENABLE)
            .setPatchRestartOnScreenOff(true)
            .setPatchRollbackOnScreenOff(true)
        AppMethodBeat.o(2123)
        return tinkerConfig
    }

    override fun getAPMConfig(): APMConfig {
        AppMethodBeat.i(2126)
        val apmConfig = APMConfig()
            .setEnable(true)
            .setSplashActivities("com.xh.aitutor.main.ui.MainActivity")
        AppMethodBeat.o(2126)
        return apmConfig
    }

    override fun isAppBuildTypeDebug(): Boolean = BuildConfig.DEBUG

    override fun getBuildTimeMillisFormatted(): String = BuildConfig.BUILD_TIME_MILLIS_FORMATTED
}
