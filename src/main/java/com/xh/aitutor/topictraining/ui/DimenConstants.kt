/*
 * Compile-time constants shared by name across the topic-training UI code.
 */
package com.xh.aitutor.topictraining.ui

object DimenConstants {
    const val EXTRA_FRAGMENT_WIDTH_DP = 24f
    const val KEYBOARD_VISIBLE_THRESHOLD = 0.15f
    const val KEYBOARD_RESTORE_DELAY_MS = 100L
}
