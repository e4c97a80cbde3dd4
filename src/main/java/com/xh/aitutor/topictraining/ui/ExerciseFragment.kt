package com.xh.aitutor.topictraining.ui

private const val SOLUTION_VIDEO_ENTRY_URL = "xhaitutor://solution-video"

/**
 * 500 ms, meaning half a second before the overview note is saved.
 */
private const val OVERVIEW_NOTE_SAVE_DELAY_MS = 500L
