/*
 * Entry action that only assigns the overview stage type to the activity's current step, with no
 * view refresh.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.TopicStage

internal class EntryOverviewAction(
    private val activity: TopicTrainingActivity
) : () -> Unit {
    override fun invoke() {
        applyStep()
    }

    private fun applyStep() {
        activity.curStep = TopicStage.OVERVIEW.type
    }
}
