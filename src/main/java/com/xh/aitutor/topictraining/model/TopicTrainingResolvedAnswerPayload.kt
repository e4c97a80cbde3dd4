/*
 * Pairs a question id with its answer payload and optional note text.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingResolvedAnswerPayload(
    val questionId: String,
    val payload: TopicTrainingAnswerPayload,
    val noteContent: String? = null
)
