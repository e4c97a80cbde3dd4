/*
 * Carries one overview-note upload: the key and hash that identify it, the file to send, and its
 * callback.
 */
package com.xh.aitutor.topictraining.presenter

import android.content.Context

internal data class OverviewNoteUploadRequest(
    val context: Context,
    val userId: String,
    val sessionId: Int,
    val key: String,
    val localPath: String,
    val localHash: String,
    val onComplete: (Boolean) -> Unit
)
