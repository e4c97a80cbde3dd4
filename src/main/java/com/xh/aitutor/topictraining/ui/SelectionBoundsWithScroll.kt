/*
 * Holds selection rectangle edges plus scroll offsets, which default to zero.
 */
package com.xh.aitutor.topictraining.ui

data class SelectionBoundsWithScroll(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val scrollX: Int = 0,
    val scrollY: Int = 0
)
