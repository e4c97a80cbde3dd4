/*
 * Carries one module card's status, time and tip texts; the seconds and completed count may be
 * null.
 */
package com.xh.aitutor.topictraining.model

data class ModuleCardResponse(
    val module: String,
    val status: String,
    val status_text: String,
    val time_text: String,
    val time_seconds: Int?,
    val completed_count: Int?,
    val tip: String
)
