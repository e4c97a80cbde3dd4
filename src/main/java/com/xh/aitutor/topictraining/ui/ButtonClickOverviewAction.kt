/*
 * Click handler for the overview stage. It stores the stage type in the shared step holder,
 * mirrors it onto the activity, and only after both hold the new step calls the chat fragment's
 * status refresh.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.TopicStage
import kotlin.jvm.internal.Ref

internal class ButtonClickOverviewAction(
    private val curStep: Ref.ObjectRef<String>,
    private val activity: TopicTrainingActivity,
    private val fragment: ChatFragment
) : () -> Unit {
    override fun invoke() {
        applyStep()
    }

    private fun applyStep() {
        curStep.element = TopicStage.OVERVIEW.type
        activity.curStep = curStep.element
        fragment.setCurStatus()
    }
}
