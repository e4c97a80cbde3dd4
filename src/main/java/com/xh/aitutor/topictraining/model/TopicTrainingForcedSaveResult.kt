/*
 * Reports whether a forced save worked, with the optional snapshot key and the failed parts.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingForcedSaveResult(
    val saved: Boolean,
    val snapshotKey: String? = null,
    val failedParts: List<String> = emptyList()
)
