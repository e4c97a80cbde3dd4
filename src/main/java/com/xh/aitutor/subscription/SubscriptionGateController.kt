/*
 * Gates app use on a subscription check for the current user, run through a repository whose
 * callback reports ALLOW, DENY or RETRYABLE_ERROR. Startup checks keep MainActivity locked until
 * access is allowed. Runtime checks set forceRemote, and on a deny in topic training they freeze
 * the screen and save a draft before showing an exit-only dialog. A pending deny reason and
 * message persist, so the dialog comes back on resume or foreground, and each allowed snapshot is
 * passed to SubscriptionMonitor to schedule the next check.
 */
package com.xh.aitutor.subscription

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.xh.aitutor.main.ui.MainActivity
import com.xh.aitutor.topictraining.ui.TopicTrainingActivity
import com.xh.common.app.AppManager
import com.xh.common.base.XHApplication
import com.xuehai.provider.core.db.CPVDUserData

/**
 * The constructor is private, so instances come only from getInstance.
 */
class SubscriptionGateController private constructor(private val application: Application) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val repository = SubscriptionRepository(
        SubscriptionLocalStore(application),
        SubscriptionResourceModel()
    )
    private var gateDialog: SubscriptionGateDialog? = null
    /**
     * Stays null until a check allows access; onActivityResumed treats null, with no dialog open,
     * as a reason to restart the startup gate.
     */
    private var latestSnapshot: SubscriptionSnapshot? = null
    /**
     * These guards drop a second request of the same kind while one is outstanding; each is
     * cleared at the start of its callback.
     */
    private var startupChecking = false
    private var runtimeChecking = false
    /**
     * Set whenever a deny dialog is requested and cleared only by that dialog's exit button, so a
     * deny outlives activity switches.
     */
    private var pendingDenyReason: SubscriptionDenyReason? = null
    private var pendingDenyMessage: String? = null

    fun ensureStartupAccess(activity: MainActivity) {
        // The lock comes before the in-flight guard, so a repeat call from a new MainActivity
        // still locks that screen.
        activity.setSubscriptionGateLocked(true)
        if (startupChecking) return
        startupChecking = true
        evaluate(forceRemote = false) { result ->
            startupChecking = false
            when (result.decision) {
                SubscriptionDecision.ALLOW -> {
                    latestSnapshot = result.snapshot
                    dismissDialog()
                    activity.setSubscriptionGateLocked(false)
                    SubscriptionMonitor.scheduleNext(latestSnapshot)
                }

                SubscriptionDecision.DENY -> {
                    // A startup deny always uses the message variant without a saved draft.
                    showDeniedDialog(activity, denyReasonFrom(result.reason), denyMessage(false))
                }

                SubscriptionDecision.RETRYABLE_ERROR -> {
                    showRetryDialog(activity)
                }
            }
        }
    }

    fun performRuntimeCheck(activity: Activity?) {
        if (runtimeChecking) return
        runtimeChecking = true
        // A runtime check never shows a retry dialog; on a retryable error it schedules a retry
        // after the repository's backoff time.
        evaluate(forceRemote = true) { result ->
            runtimeChecking = false
            when (result.decision) {
                SubscriptionDecision.ALLOW -> {
                    latestSnapshot = result.snapshot
                    SubscriptionMonitor.scheduleNext(latestSnapshot)
                }

                SubscriptionDecision.DENY -> {
                    handleRuntimeDeny(activity, denyReasonFrom(result.reason))
                }

                SubscriptionDecision.RETRYABLE_ERROR -> {
                    SubscriptionMonitor.scheduleRetry(repository.retryBackoffTime())
                }
            }
        }
    }

    fun onActivityResumed(activity: Activity) {
        // For example, a resumed MainActivity with no snapshot and no dialog reruns the startup
        // gate; any other resume only re-shows a pending deny.
        if (activity is MainActivity && latestSnapshot == null && gateDialog == null) {
            ensureStartupAccess(activity)
            return
        }
        if (pendingDenyReason != null) {
            showDeniedDialog(activity, pendingDenyReason!!, pendingDenyMessage ?: denyMessage(false))
        }
    }

    fun onAppForeground(activity: Activity?) {
        if (pendingDenyReason != null && activity != null) {
            showDeniedDialog(activity, pendingDenyReason!!, pendingDenyMessage ?: denyMessage(false))
            return
        }
        // With no snapshot yet, nothing is scheduled here.
        latestSnapshot?.let { SubscriptionMonitor.scheduleNext(it) }
    }

    fun onAppBackground() = Unit

    private fun handleRuntimeDeny(activity: Activity?, denyReason: SubscriptionDenyReason) {
        // The deny dialog waits for the draft save, and saveResult.saved picks the message; the
        // pending fields are set only once showDeniedDialog runs.
        if (activity is TopicTrainingActivity) {
            activity.freezeForSubscriptionDeny()
            activity.saveDraftBeforeSubscriptionExit(denyReason.name) { saveResult ->
                showDeniedDialog(activity, denyReason, denyMessage(saveResult.saved))
            }
            return
        }
        // For other activities, or a null one, the deny is stored so that a later resume or
        // foreground shows it.
        pendingDenyReason = denyReason
        pendingDenyMessage = denyMessage(false)
        activity?.let { showDeniedDialog(it, denyReason, pendingDenyMessage!!) }
    }

    private fun showDeniedDialog(
        activity: Activity,
        reason: SubscriptionDenyReason,
        message: String
    ) {
        // Stored before posting, so a resume that arrives before the posted block runs still sees
        // the deny.
        pendingDenyReason = reason
        pendingDenyMessage = message
        mainHandler.post {
            // Any gate dialog already open is replaced, so at most one is tracked.
            dismissDialog()
            gateDialog = SubscriptionGateDialog(
                activity = activity,
                title = "暂未开通学习服务",
                message = message,
                negativeText = "退出",
                onNegative = {
                    pendingDenyReason = null
                    pendingDenyMessage = null
                    dismissDialog()
                    AppManager.appExit()
                }
            ).also { it.show() }
        }
    }

    private fun showRetryDialog(activity: Activity) {
        mainHandler.post {
            dismissDialog()
            gateDialog = SubscriptionGateDialog(
                activity = activity,
                title = "服务校验失败",
                message = "当前无法完成学习服务校验，请检查网络后重试。",
                negativeText = "退出",
                positiveText = "重试",
                onNegative = {
                    dismissDialog()
                    AppManager.appExit()
                },
                onPositive = {
                    if (activity is MainActivity) {
                        // Retry reruns the check that fits the activity: the startup gate for
                        // MainActivity, otherwise a runtime check.
                        ensureStartupAccess(activity)
                    } else {
                        performRuntimeCheck(activity)
                    }
                }
            ).also { it.show() }
        }
    }

    private fun dismissDialog() {
        gateDialog?.dismiss()
        gateDialog = null
    }

    private fun evaluate(forceRemote: Boolean, callback: (SubscriptionGateResult) -> Unit) {
        repository.evaluate(
            userId = currentUserId(),
            serviceId = "learn_topic",
            forceRemote = forceRemote,
            callback = callback
        )
    }

    private fun currentUserId(): Long {
        // With no logged-in user, 0 is sent as the user id.
        return CPVDUserData.getUser(XHApplication.mContext)?.userId ?: 0L
    }

    private fun denyReasonFrom(reason: SubscriptionReason): SubscriptionDenyReason {
        // Only EXPIRED keeps its meaning; every other reason is treated as unsubscribed.
        return if (reason == SubscriptionReason.EXPIRED) {
            SubscriptionDenyReason.EXPIRED
        } else {
            SubscriptionDenyReason.UNSUBSCRIBED
        }
    }

    private fun denyMessage(savedLocally: Boolean): String {
        // When true, the text says the topic content was kept.
        return if (savedLocally) {
            "当前账号还未订阅该应用，暂时无法继续学习。当前专题内容已为你暂存，请联系晨光老师完成订阅后再继续学习。"
        } else {
            "当前账号还未订阅该应用，暂时无法使用专题训练相关功能。请联系晨光老师完成订阅后，再继续学习。"
        }
    }

    companion object {
        @Volatile
        private var instance: SubscriptionGateController? = null

        fun getInstance(application: Application): SubscriptionGateController {
            // Double-checked locking; SubscriptionMonitor is initialised with the new instance
            // only once, inside the lock.
            return instance ?: synchronized(this) {
                instance ?: SubscriptionGateController(application).also {
                    instance = it
                    SubscriptionMonitor.init(application, it)
                }
            }
        }
    }
}
