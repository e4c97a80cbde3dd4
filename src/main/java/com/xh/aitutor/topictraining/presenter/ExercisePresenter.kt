package com.xh.aitutor.topictraining.presenter

/**
 * Tag for log lines about overview handwriting events.
 */
private const val OVERVIEW_HANDWRITING_LOG_TAG = "OverviewHandwriting"

private const val SOLUTION_VIEW_LOG_TAG = "SolutionViewed"
