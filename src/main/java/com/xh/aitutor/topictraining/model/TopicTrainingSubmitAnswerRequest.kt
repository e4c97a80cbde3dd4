/*
 * Request body for submitAnswer, where note_content and client_result default to null and
 * answer_duration to 0, so callers may leave them out.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingSubmitAnswerRequest(
    val question_type: String,
    val answer_content: String,
    val note_content: String? = null,
    val check_type: Int,
    val answer_duration: Int = 0,
    val client_result: String? = null,
)
