/*
 * Entry action that only sets the activity's current step to the example stage type, without
 * refreshing any view.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.TopicStage

internal class EntryExampleAction(
    private val activity: TopicTrainingActivity
) : () -> Unit {
    override fun invoke() {
        applyStep()
    }

    private fun applyStep() {
        activity.curStep = TopicStage.EXAMPLE.type
    }
}
