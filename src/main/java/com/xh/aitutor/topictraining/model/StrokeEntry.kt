/*
 * Pairs a stroke string with its integer index; equality compares both fields.
 */
package com.xh.aitutor.topictraining.model

data class StrokeEntry(val index: Int, val stroke: String)
