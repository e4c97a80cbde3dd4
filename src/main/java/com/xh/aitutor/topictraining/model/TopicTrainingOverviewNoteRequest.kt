/*
 * Request body that carries a single overview note text.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingOverviewNoteRequest(
    val note: String
)
