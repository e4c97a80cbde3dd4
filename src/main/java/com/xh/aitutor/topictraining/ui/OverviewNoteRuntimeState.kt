/*
 * Mutable per-topic record of the overview note's local path, restored key and baseline hash,
 * which are cleared together.
 */
package com.xh.aitutor.topictraining.ui

internal data class OverviewNoteRuntimeState(
    var localPath: String? = null,
    var restoredKey: String? = null,
    var baselineHash: String? = null,
) {
    fun resetForNewTopic() {
        localPath = null
        restoredKey = null
        baselineHash = null
    }
}
