package com.xh.aitutor.subscription

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Drives the runtime side of the subscription gate: forwards activity resumes and app
 * foreground/background changes to the controller, and keeps one pending runtime check on the main
 * thread, either at the snapshot's next check time or after a retry delay.
 */
object SubscriptionMonitor {
    private val handler = Handler(Looper.getMainLooper())
    private var application: Application? = null
    private var controller: SubscriptionGateController? = null
    private var resumedActivity: WeakReference<Activity>? = null
    private var startedCount = 0
    private val runtimeCheck = Runnable {
        controller?.performRuntimeCheck(resumedActivity?.get())
    }

    fun init(application: Application, controller: SubscriptionGateController) {
        // Registering twice on the same application would forward every event twice.
        if (this.application === application) return
        this.application = application
        this.controller = controller
        startedCount = 0
        resumedActivity = null
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityStarted(activity: Activity) {
                startedCount++
                if (startedCount == 1) {
                    controller.onAppForeground(activity)
                }
            }

            override fun onActivityResumed(activity: Activity) {
                resumedActivity = WeakReference(activity)
                controller.onActivityResumed(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // A check that fires with no resumed activity leaves its result pending for the
                // next resume.
                if (resumedActivity?.get() === activity) {
                    resumedActivity = null
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (startedCount > 0) startedCount--
                if (startedCount == 0) {
                    controller.onAppBackground()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /**
     * Replaces any pending check with one at the snapshot's next check time, or at its expiry if
     * that comes first. A null snapshot only cancels.
     */
    fun scheduleNext(snapshot: SubscriptionSnapshot?) {
        handler.removeCallbacks(runtimeCheck)
        if (snapshot == null) return
        val now = System.currentTimeMillis()
        val checkAt = if (snapshot.expireAt > now) {
            minOf(snapshot.nextCheckAt, snapshot.expireAt)
        } else {
            snapshot.nextCheckAt
        }
        postCheck((checkAt - now).coerceAtLeast(0L))
    }

    /**
     * Replaces any pending check with one after delayMs.
     */
    fun scheduleRetry(delayMs: Long) {
        handler.removeCallbacks(runtimeCheck)
        postCheck(delayMs.coerceAtLeast(0L))
    }

    private fun postCheck(delayMs: Long) {
        handler.postDelayed(runtimeCheck, delayMs)
    }
}
