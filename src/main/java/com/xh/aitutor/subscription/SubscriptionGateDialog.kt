package com.xh.aitutor.subscription

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.xh.aitutor.R

/**
 * Blocking dialog of the subscription gate. It has its own window, so it still takes touches while
 * the activity below swallows them, and neither back nor an outside touch closes it: only its
 * buttons act, and the caller dismisses it. The positive button is shown only with positiveText.
 */
class SubscriptionGateDialog(
    private val activity: Activity,
    title: String,
    message: String,
    negativeText: String,
    positiveText: String? = null,
    onNegative: () -> Unit,
    onPositive: (() -> Unit)? = null,
) : Dialog(activity) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_subscription_gate)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.tv_gate_title).text = title
        findViewById<TextView>(R.id.tv_gate_message).text = message
        findViewById<Button>(R.id.btn_gate_negative).apply {
            text = negativeText
            setOnClickListener { onNegative() }
        }
        findViewById<Button>(R.id.btn_gate_positive).apply {
            if (positiveText == null) {
                visibility = View.GONE
            } else {
                text = positiveText
                setOnClickListener { onPositive?.invoke() }
            }
        }
    }

    override fun show() {
        // A finishing or destroyed activity has no window to attach to; showing there would throw.
        if (activity.isFinishing || activity.isDestroyed) return
        super.show()
    }
}
