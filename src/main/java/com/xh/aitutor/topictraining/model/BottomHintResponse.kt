/*
 * Pairs hint text with its button label, both required strings.
 */
package com.xh.aitutor.topictraining.model

data class BottomHintResponse(
    val text: String,
    val button_label: String
)
