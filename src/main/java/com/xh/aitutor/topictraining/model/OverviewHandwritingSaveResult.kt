/*
 * Groups a save result's path and hash with a changed flag; no field has a default.
 */
package com.xh.aitutor.topictraining.model

data class OverviewHandwritingSaveResult(
    val path: String,
    val hash: String,
    val changed: Boolean,
)
