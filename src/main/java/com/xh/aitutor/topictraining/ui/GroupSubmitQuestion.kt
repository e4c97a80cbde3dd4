/*
 * Pairs one question id with the answers collected from that rendered question.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.CollectedAnswers

internal data class GroupSubmitQuestion(
    val questionId: String,
    val collected: CollectedAnswers,
)
