/*
 * Pairs an optional stem stroke with answer stroke entries, empty by default.
 */
package com.xh.aitutor.topictraining.model

data class HandwritingStrokes(
    val stemStroke: String? = null,
    val answerStrokes: List<StrokeEntry> = emptyList(),
)
