/*
 * Tracks one presenter's uploads: the running upload, the last successful pair, waiting callbacks
 * and one queued request.
 */
package com.xh.aitutor.topictraining.presenter

internal data class OverviewNoteUploadState(
    var uploadingKey: String? = null,
    var uploadingHash: String? = null,
    var uploadedKey: String? = null,
    var uploadedHash: String? = null,
    var isUploading: Boolean = false,
    val callbacks: MutableList<(Boolean) -> Unit> = mutableListOf(),
    var pendingRequest: OverviewNoteUploadRequest? = null
)
