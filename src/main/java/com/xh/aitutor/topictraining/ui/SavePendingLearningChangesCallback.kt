/*
 * Second step of a pending save: a failed question save reports false, otherwise the overview note
 * upload decides the result.
 */
package com.xh.aitutor.topictraining.ui

internal class SavePendingLearningChangesCallback(
    private val onComplete: (Boolean) -> Unit,
    private val fragment: ExerciseFragment,
) : (Boolean) -> Unit {
    override fun invoke(finished: Boolean) {
        if (!finished) {
            onComplete(false)
            return
        }
        fragment.uploadPendingOverviewNote(onComplete)
    }
}
