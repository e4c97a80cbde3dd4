/*
 * Click handler for the variant stage. It sets the stage type in the shared step holder and on the
 * activity, then triggers the chat fragment's status refresh once both agree.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.TopicStage
import kotlin.jvm.internal.Ref

internal class ButtonClickVariantAction(
    private val curStep: Ref.ObjectRef<String>,
    private val activity: TopicTrainingActivity,
    private val fragment: ChatFragment
) : () -> Unit {
    override fun invoke() {
        applyStep()
    }

    private fun applyStep() {
        curStep.element = TopicStage.VARIANT.type
        activity.curStep = curStep.element
        fragment.setCurStatus()
    }
}
