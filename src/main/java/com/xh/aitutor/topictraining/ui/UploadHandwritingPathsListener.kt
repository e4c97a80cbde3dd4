/*
 * Listener for one step of a sequential handwriting upload: success merges the result into the
 * shared map and asks the fragment to upload the next path, and an error ends the chain with null.
 */
package com.xh.aitutor.topictraining.ui

import android.util.Log

import com.xh.common.manager.ResourceUploadManager

internal class UploadHandwritingPathsListener(
    private val uploaded: MutableMap<String, String>,
    private val fragment: ExerciseFragment,
    private val paths: List<String>,
    private val traceId: String,
    private val index: Int,
    private val onComplete: (Map<String, String>?) -> Unit,
) : ResourceUploadManager.ResourceUploadListener {
    override fun onSuccess(result: Map<String, String>) {
        uploaded.putAll(result)
        fragment.uploadHandwritingPaths(paths, traceId, index + 1, uploaded, onComplete)
    }

    override fun onError(throwable: Throwable) {
        Log.e("TopicTrainingUpload", "[$traceId] upload error", throwable)
        onComplete(null)
    }

    /**
     * Progress calls are passed on to the fragment's own progress display.
     */
    override fun showProgress(vararg message: String) {
        fragment.showProgress(*message)
    }

    override fun hideProgress() {
        fragment.hideProgress()
    }
}
