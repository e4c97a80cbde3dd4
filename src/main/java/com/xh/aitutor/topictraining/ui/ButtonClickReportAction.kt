/*
 * Click handler for the report stage. It updates the shared step holder first, then the activity's
 * step, and last asks the chat fragment to refresh status, so the fragment reads the new value.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.TopicStage
import kotlin.jvm.internal.Ref

internal class ButtonClickReportAction(
    private val curStep: Ref.ObjectRef<String>,
    private val activity: TopicTrainingActivity,
    private val fragment: ChatFragment
) : () -> Unit {
    override fun invoke() {
        applyStep()
    }

    private fun applyStep() {
        curStep.element = TopicStage.REPORT.type
        activity.curStep = curStep.element
        fragment.setCurStatus()
    }
}
