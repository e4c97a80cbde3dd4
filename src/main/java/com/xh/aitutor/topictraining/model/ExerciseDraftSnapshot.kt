/*
 * Captures cached answer summaries by string key plus positions; a -1 card index and null child
 * are the defaults.
 */
package com.xh.aitutor.topictraining.model

data class ExerciseDraftSnapshot(
    val answerCache: Map<String, AnswerSummaryResponse> = emptyMap(),
    val currentVariantIndex: Int = 0,
    val currentAnswerCardIndex: Int = -1,
    val pendingCompositeChildIndex: Int? = null,
)
