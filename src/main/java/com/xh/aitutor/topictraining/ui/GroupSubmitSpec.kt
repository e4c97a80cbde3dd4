/*
 * Everything one answer submission needs: the id to submit under, its children, the note source,
 * timing, check type and target scene.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.CollectedAnswers

internal data class GroupSubmitSpec(
    val submitQuestionId: String,
    val questionType: String,
    val checkType: Int,
    val attemptTotalSeconds: Int,
    val childQuestions: List<GroupSubmitQuestion>,
    val noteCollected: CollectedAnswers,
    val targetSceneType: Int,
    val isComposite: Boolean,
)
