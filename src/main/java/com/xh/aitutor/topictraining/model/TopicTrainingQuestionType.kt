/*
 * Maps a learning stage to its question-type string; stages other than EXAMPLE and VARIANT yield
 * an empty string.
 */
package com.xh.aitutor.topictraining.model

object TopicTrainingQuestionType {
    const val EXAMPLE = "example"
    const val VARIANT = "variant"

    fun fromStage(stage: LearningStage): String {
        return when (stage) {
            LearningStage.EXAMPLE -> EXAMPLE
            LearningStage.VARIANT -> VARIANT
            else -> ""
        }
    }
}
