package com.xh.aitutor.topictraining.ui

/**
 * Bounds of a selected area (coordinates only).
 */
data class SelectionBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
