/*
 * Groups a scene type with the list of per-answer self-check results.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingSelfCheckResultPayload(
    val sceneType: Int,
    val answers: List<TopicTrainingSelfCheckAnswerResult>,
)
