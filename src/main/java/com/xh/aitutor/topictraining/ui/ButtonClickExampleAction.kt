/*
 * Click handler for the example stage. It writes that stage's type into the shared step holder, so
 * the creator of the holder sees the change, copies it onto the activity, and only then asks the
 * chat fragment to refresh its status.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.TopicStage
import kotlin.jvm.internal.Ref

internal class ButtonClickExampleAction(
    private val curStep: Ref.ObjectRef<String>,
    private val activity: TopicTrainingActivity,
    private val fragment: ChatFragment
) : () -> Unit {
    override fun invoke() {
        applyStep()
    }

    private fun applyStep() {
        curStep.element = TopicStage.EXAMPLE.type
        activity.curStep = curStep.element
        fragment.setCurStatus()
    }
}
