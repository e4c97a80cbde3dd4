/*
 * Immutable session record, where status, the current step and the list of done steps may be null.
 */
package com.xh.aitutor.topictraining.model

data class Session(
    val id: Int = 2,
    val status: String?,
    val curStep: String?,
    val doneSteps: List<String>?,
    val overviewViewed: Boolean = false,
    val overviewTimeSeconds: Int = 0
)
