/*
 * Pairs a note key with inline stroke content; both are nullable and default to null.
 */
package com.xh.aitutor.topictraining.model

data class OverviewDraftSnapshot(
    val noteKey: String? = null,
    val strokeInlineContent: String? = null
)
