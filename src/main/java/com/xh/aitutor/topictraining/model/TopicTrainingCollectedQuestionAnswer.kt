/*
 * Pairs a question id with its collected answers; neither property has a default.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingCollectedQuestionAnswer(
    val questionId: String,
    val collected: CollectedAnswers
)
