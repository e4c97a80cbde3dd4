/*
 * Entry action for the special stage. It sets the step, hides the exercise fragment container if
 * the view exists, and then recomputes column widths and chat status, in that order, after the
 * container is gone.
 */
package com.xh.aitutor.topictraining.ui

import android.view.View
import com.xh.aitutor.topictraining.model.TopicStage

internal class EntrySpecialAction(
    private val activity: TopicTrainingActivity
) : () -> Unit {
    override fun invoke() {
        applyStep()
    }

    private fun applyStep() {
        activity.curStep = TopicStage.SPECIAL.type
        activity.findViewById<View>(com.xh.aitutor.R.id.fragment_exercise)?.visibility = View.GONE
        activity.applyTopicTrainingColumnWidths()
        activity.setChatStatus()
    }
}
