/*
 * Entry action that only assigns the variant stage type to the activity's current step, leaving
 * views untouched.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.TopicStage

internal class EntryVariantAction(
    private val activity: TopicTrainingActivity
) : () -> Unit {
    override fun invoke() {
        applyStep()
    }

    private fun applyStep() {
        activity.curStep = TopicStage.VARIANT.type
    }
}
