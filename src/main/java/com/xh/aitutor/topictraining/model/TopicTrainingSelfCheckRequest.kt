/*
 * Request body for submitSelfCheck, carrying the self-check result as one string.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingSelfCheckRequest(
    val result: String,
)
