/*
 * Shows a modal, untitled confirmation dialog with two buttons, and each button closes it and then
 * runs its own caller-supplied lambda. Outside taps are ignored, and show() sets the window width.
 */
package com.xh.aitutor.topictraining.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.aitutor.R

/**
 * 待保存修改离开时的确认弹窗。
 */
class TopicTrainingPendingChangesDialog(
    context: Context,
    private val onContinueLearning: () -> Unit,
    private val onSaveAndLeave: () -> Unit
) : Dialog(context) {

    init {
        AppMethodBeat.i(1383)
        // Must run before setContentView, because the framework rejects feature requests after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_topic_training_pending_changes, null, false)
        setContentView(view)
        // The back key can still cancel the dialog, and then neither lambda runs.
        setCanceledOnTouchOutside(false)

        view.findViewById<TextView>(R.id.btn_continue_learning).setOnClickListener {
            AppMethodBeat.i(1389)
            // Dismissed first, so the callback runs with the dialog already closed.
            dismiss()
            onContinueLearning()
            AppMethodBeat.o(1389)
        }
        view.findViewById<TextView>(R.id.btn_save_and_leave).setOnClickListener {
            AppMethodBeat.i(1392)
            dismiss()
            onSaveAndLeave()
            AppMethodBeat.o(1392)
        }

        // Lets the layout's own background define the visible shape.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        AppMethodBeat.o(1383)
    }

    override fun show() {
        AppMethodBeat.i(1385)
        super.show()
        // Set after super.show() so the dp_408 width and wrap-content height replace the default
        // window size.
        window?.setLayout(
            context.resources.getDimensionPixelSize(R.dimen.dp_408),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        AppMethodBeat.o(1385)
    }
}
