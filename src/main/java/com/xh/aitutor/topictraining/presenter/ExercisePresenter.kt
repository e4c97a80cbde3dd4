/*
 * Turns topic-question responses into QTQuestion objects for the exercise view and manages
 * handwritten overview notes. prepareQtQuestions resolves each item's answer, which comes from the
 * parent's payload for sub-questions. Items whose answers reference handwriting are converted only
 * after those files are downloaded and parsed. The view then gets the whole list in one call.
 * Overview-note storage is passed through to OverviewHandwritingStore. Uploads go through one
 * OverviewNoteUploadState: one upload runs at a time, callers with the same key and hash share its
 * result, and one other request waits its turn.
 */
package com.xh.aitutor.topictraining.presenter

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.xh.aitutor.topictraining.model.AnswerSummaryResponse
import com.xh.aitutor.topictraining.model.HandwritingStrokes
import com.xh.aitutor.topictraining.model.OverviewHandwritingSaveResult
import com.xh.aitutor.topictraining.model.OverviewHandwritingStore
import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.aitutor.topictraining.model.TopicTrainingAnswerPayloadMapper
import com.xh.aitutor.topictraining.model.TopicTrainingOverviewNoteRequest
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionMapper
import com.xh.aitutor.topictraining.model.TopicTrainingResourceModel
import com.xh.aitutor.topictraining.ui.IExerciseView
import com.xh.android.base.BasePresenter
import com.xh.android.bean.RequestFailBean
import com.xh.common.manager.ResourceDownloadManager
import com.xh.common.manager.ResourceUploadManager
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.common.utils.FileUtils
import com.xh.questiontype.bean.QTQuestion
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.use

/**
 * Used for upload, note-save and screenshot-save failures alike.
 */
private const val OVERVIEW_HANDWRITING_LOG_TAG = "OverviewHandwriting"

private const val SOLUTION_VIEW_LOG_TAG = "SolutionViewed"

private const val REDO_LOG_TAG = "QuestionRedo"

class ExercisePresenter : BasePresenter<IExerciseView>() {

    /**
     * Backs markSolutionViewed, resetQuestion and saving the uploaded note URL.
     */
    private val resourceModel = TopicTrainingResourceModel()
    /**
     * One state per presenter, so every overview-note upload from this presenter is serialised
     * through it.
     */
    private val overviewNoteUploadState = OverviewNoteUploadState()

    fun prepareQtQuestions(items: List<TopicQuestionItemResponse>) {
        // Handled up front because with no items the countdown below would never reach zero and
        // the view would never be called.
        if (items.isEmpty()) {
            mView?.showQtQuestions(emptyList(), items)
            return
        }
        // Results go in by item position, so delivery order matches the input even when downloads
        // finish out of order.
        val conversionResults = arrayOfNulls<QTQuestion>(items.size)
        // Starts at the item count; each item decrements it exactly once, on either the direct or
        // the download path.
        val remaining = AtomicInteger(items.size)

        items.forEachIndexed { index, item ->
            val answer = resolveAnswer(item, items)
            val answerPayload = answer?.answerContent
            val writeContent = answer?.noteContent
            // The payload, question id and note content together decide which handwriting files or
            // inline strokes this item needs.
            val handwritingResources = findHandwritingResources(answerPayload, item.questionId, writeContent)
            // With nothing to fetch, the item is mapped at once without strokes.
            if (handwritingResources.isEmpty()) {
                conversionResults[index] = TopicTrainingQuestionMapper.toQtQuestion(
                    item = item,
                    answerContentOverride = answerPayload,
                    selfCheckResultOverride = answer?.selfCheckResult,
                    systemResultOverride = answer?.systemResult,
                )
                checkAndDeliver(remaining, conversionResults, this, items)
            } else {
                // The callback runs after every URL has been tried, whether each download
                // succeeded or failed, so it still counts down once per item.
                downloadHandwritingResources(handwritingResources) { strokes ->
                    conversionResults[index] = TopicTrainingQuestionMapper.toQtQuestion(
                        item = item,
                        preDownloadedStrokes = strokes,
                        answerContentOverride = answerPayload,
                        selfCheckResultOverride = answer?.selfCheckResult,
                        systemResultOverride = answer?.systemResult,
                    )
                    checkAndDeliver(remaining, conversionResults, this, items)
                }
            }
        }
    }

    // Delivers the questions to the view once every item has been converted.
    private fun checkAndDeliver(
        remaining: AtomicInteger,
        conversionResults: Array<QTQuestion?>,
        presenter: ExercisePresenter,
        allItems: List<TopicQuestionItemResponse>
    ) {
        // Only the call that brings the count to zero delivers; with 3 items the counts are 2, 1,
        // 0, so the third finisher shows the list.
        if (remaining.decrementAndGet() == 0) {
            // Null slots are dropped, so the converted list can be shorter than allItems, which is
            // passed alongside it.
            val converted = conversionResults.filterNotNull()
            presenter.mView?.showQtQuestions(converted, allItems)
        }
    }

    private fun findHandwritingResources(
        answerContent: String?,
        questionId: String?,
        writeContent: String?,
    ): QuestionHandwritingResources {
        val payload = TopicTrainingAnswerPayloadMapper.resolvePayloadForQuestion(answerContent, questionId)
        // Takes the first answer reply that starts with "http" as the downloadable answer file;
        // other replies are ignored here.
        val answerUrl = (payload?.answers ?: emptyList())
            .mapNotNull { it.stuReply }
            .firstOrNull { it.startsWith("http") }
        // The payload's stem reply wins over writeContent, and blank values are skipped, so a
        // blank stem reply falls through to writeContent.
        val stemSource = listOfNotNull(payload?.stemData?.stuReply, writeContent)
            .firstOrNull { it.isNotBlank() }
        // A non-null stemSource ends up in exactly one of stemUrl and inlineStemSource.
        val stemUrl = stemSource?.takeIf { it.startsWith("http") }
        val inlineStemSource = stemSource?.takeUnless { it.startsWith("http") }
        val inlineStemStroke = inlineStemSource?.let(::resolveInlineStemStroke)
        return QuestionHandwritingResources(
            answerUrl = answerUrl,
            stemUrl = stemUrl,
            inlineStemStroke = inlineStemStroke
        )
    }

    private fun resolveInlineStemStroke(content: String): String {
        // Content that is not an existing file is taken as stroke data as it is.
        if (!java.io.File(content).isFile) {
            return content
        }
        // If parsing the file yields null, the path string itself is used as the stroke.
        return TopicTrainingAnswerPayloadMapper.parseStemStrokeFromHwFile(content) ?: content
    }

    private fun downloadHandwritingResources(
        resources: QuestionHandwritingResources,
        onComplete: (HandwritingStrokes?) -> Unit
    ) {
        // distinct makes a shared answer/stem URL download only once; both lookups then find the
        // same local path.
        val downloadUrls = listOfNotNull(resources.answerUrl, resources.stemUrl).distinct()
        downloadAt(downloadUrls, resources, HashMap(), onComplete, 0)
    }

    // Downloads the urls one after another (failures are skipped), then builds the strokes from the local files.
    private fun downloadAt(
        downloadUrls: List<String>,
        resources: QuestionHandwritingResources,
        localPaths: HashMap<String, String>,
        onComplete: (HandwritingStrokes?) -> Unit,
        index: Int
    ) {
        // Every URL has been tried, so the strokes are built from whichever files arrived.
        if (index >= downloadUrls.size) {
            // Null when there is no answer URL or its download failed.
            val answerStk = resources.answerUrl?.let(localPaths::get)
                ?.let(TopicTrainingAnswerPayloadMapper::parseHandwritingFromHwFile)
            val stemUrlPath = resources.stemUrl?.let(localPaths::get)
            // Stem stroke priority: downloaded stem file, then inline stem stroke, then the stem
            // stroke carried in the answer file.
            val stemStk = stemUrlPath
                ?.let(TopicTrainingAnswerPayloadMapper::parseStemStrokeFromHwFile)
                ?: resources.inlineStemStroke
                ?: answerStk?.stemStroke
            val strokes = HandwritingStrokes(
                stemStroke = stemStk,
                answerStrokes = answerStk?.answerStrokes.orEmpty(),
            ).takeIf { it.stemStroke != null || it.answerStrokes.isNotEmpty() }
            onComplete(strokes)
            return
        }
        val url = downloadUrls[index]
        val filePath = FileUtils.getAnswerFileSavePath(url)
        // Downloads run one at a time, since the next one starts from this listener.
        ResourceDownloadManager().downloadFile(url, filePath, object : ResourceDownloadManager.ResourceDownloadListener {
            override fun onSuccess(localPath: String) {
                localPaths[url] = localPath
                downloadAt(downloadUrls, resources, localPaths, onComplete, index + 1)
            }

            // A failed URL leaves no local path, so that part falls back as described above.
            override fun onError(e: Throwable) {
                downloadAt(downloadUrls, resources, localPaths, onComplete, index + 1)
            }

            override fun showProgress(vararg args: String?) {
            }

            override fun hideProgress() {
            }
        })
    }

    // Sub-questions take their note content from the parent's answer payload.
    private fun resolveAnswer(
        item: TopicQuestionItemResponse,
        allItems: List<TopicQuestionItemResponse>
    ): AnswerSummaryResponse? {
        // A blank parent id or "0" marks a top-level question.
        val isSubQuestion = !item.parentQuestionId.isNullOrBlank() &&
            item.parentQuestionId != "0"

        if (!isSubQuestion) return item.answer

        // Takes the first item whose questionId equals the parent id.
        val parentAnswer = item.parentQuestionId
            ?.let { parentId -> allItems.firstOrNull { it.questionId == parentId } }
            ?.answer

        // The copy keeps the parent's answerContent and swaps noteContent for this sub-question's
        // stem reply; findHandwritingResources later pulls this question's part out of that
        // content by questionId. With no parent answer or no matching payload, the item's own
        // answer is used.
        return parentAnswer?.let { parentAnswerSummary ->
            TopicTrainingAnswerPayloadMapper.resolvePayloadForQuestion(
                parentAnswerSummary.answerContent,
                item.questionId
            )?.let { payload ->
                parentAnswerSummary.copy(
                    noteContent = payload.stemData?.stuReply
                )
            }
        } ?: item.answer
    }

    fun overviewNoteKey(
        userId: String,
        sessionId: Int,
        catalogId: String,
    ): String? {
        // For example, sessionId 0 or a blank userId gives null, and callers get no key to store
        // or upload under.
        return if (userId.isBlank() || sessionId <= 0 || catalogId.isBlank()) {
            null
        } else {
            OverviewHandwritingStore.cacheKey(userId, sessionId, catalogId)
        }
    }

    /**
     * This and the methods through loadRemoteOverviewNoteStroke only pass their arguments on to
     * OverviewHandwritingStore.
     */
    fun saveOverviewNoteLocal(
        context: Context,
        key: String,
        stroke: String,
    ): OverviewHandwritingSaveResult? {
        return OverviewHandwritingStore.saveLocal(context, key, stroke)
    }

    fun overviewNoteNeedsUpload(
        context: Context,
        key: String,
        localHash: String,
    ): Boolean {
        return OverviewHandwritingStore.needsUpload(context, key, localHash)
    }

    fun localOverviewNotePath(
        context: Context,
        key: String,
    ): String? {
        return OverviewHandwritingStore.localPath(context, key)
    }

    fun localOverviewNoteHash(
        context: Context,
        key: String,
    ): String? {
        return OverviewHandwritingStore.localHash(context, key)
    }

    fun discardOverviewNoteLocalChanges(
        context: Context,
        key: String,
    ) {
        OverviewHandwritingStore.discardLocalChanges(context, key)
    }

    fun readLocalOverviewNoteStroke(
        context: Context,
        key: String,
    ): String? {
        return OverviewHandwritingStore.readLocalStroke(context, key)
    }

    fun cachedOverviewNoteRemoteUrl(
        context: Context,
        key: String,
    ): String? {
        return OverviewHandwritingStore.cachedRemoteUrl(context, key)
    }

    fun parseOverviewNoteInlineStroke(content: String?): String? {
        return OverviewHandwritingStore.parseInlineStroke(content)
    }

    fun loadRemoteOverviewNoteStroke(
        url: String,
        onLoaded: (String?) -> Unit,
    ) {
        OverviewHandwritingStore.loadRemoteStroke(url, onLoaded)
    }

    fun uploadOverviewNote(
        context: Context,
        userId: String,
        sessionId: Int,
        key: String,
        localPath: String,
        localHash: String,
        onComplete: (Boolean) -> Unit,
    ) {
        // Keeps the application context because the request outlives this call while the upload
        // runs.
        uploadOverviewNote(
            OverviewNoteUploadRequest(
                context = context.applicationContext,
                userId = userId,
                sessionId = sessionId,
                key = key,
                localPath = localPath,
                localHash = localHash,
                onComplete = onComplete,
            )
        )
    }

    fun saveContextTipsScreenshot(context: Context, bitmap: Bitmap): String? {
        // Any failure while making the directory, opening the file or compressing is caught,
        // logged, and turned into null.
        return runCatching {
            val outputDir = java.io.File(context.cacheDir, "topic_training_context_tips")
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }
            // The millisecond timestamp gives each call its own file in the cache subdirectory.
            val outputFile = java.io.File(
                outputDir,
                "context_tips_${System.currentTimeMillis()}.png"
            )
            java.io.FileOutputStream(outputFile).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            outputFile.absolutePath
        }.getOrElse { throwable ->
            Log.e(OVERVIEW_HANDWRITING_LOG_TAG, "saveContextTipsScreenshot failed", throwable)
            null
        }
    }

    fun markSolutionViewed(userId: String, sessionId: Int, questionId: String) {
        // The outcome is only logged; nothing is reported to the view.
        resourceModel.markSolutionViewed(userId, sessionId, questionId, loggedFailure(SOLUTION_VIEW_LOG_TAG, "markSolutionViewed", questionId))
    }

    fun resetQuestion(userId: String, sessionId: Int, questionId: String) {
        // A failed reset is only logged: the local redo stands.
        resourceModel.resetQuestion(userId, sessionId, questionId, loggedFailure(REDO_LOG_TAG, "resetQuestion", questionId))
    }

    /** A listener for a call whose result only matters for logging: an error is logged, not passed back. */
    private fun loggedFailure(tag: String, call: String, questionId: String) = object : AbstractOnApiListener<Any>() {
        override fun onSuccess(data: Any?) = Unit

        // Logs the call name, the question id and the server's error code and tip.
        override fun onError(bean: RequestFailBean?) {
            Log.e(tag, "$call error questionId=$questionId code=${bean?.errorCode} tip=${bean?.tipInfo}")
        }
    }

    private fun uploadOverviewNote(request: OverviewNoteUploadRequest) {
        // While an upload runs, the same key/hash waits for it; anything else is queued as the next upload.
        if (overviewNoteUploadState.isUploading) {
            // Same key and hash as the running upload: the caller's callback joins it and gets the
            // same result.
            if (overviewNoteUploadState.uploadingKey == request.key &&
                overviewNoteUploadState.uploadingHash == request.localHash
            ) {
                overviewNoteUploadState.callbacks.add(request.onComplete)
            } else {
                // Any other request waits, overwriting an earlier pending one; only the latest
                // waits, and the overwritten request's callback is not called here.
                overviewNoteUploadState.pendingRequest = request
            }
            return
        }

        // Only the last successful pair is remembered: after uploading A/h1 and then B/h2, a new
        // A/h1 request uploads again.
        if (overviewNoteUploadState.uploadedKey == request.key &&
            overviewNoteUploadState.uploadedHash == request.localHash
        ) {
            request.onComplete(true)
            return
        }

        // State is set before httpUpload, so requests made while the upload runs join it or wait.
        overviewNoteUploadState.isUploading = true
        overviewNoteUploadState.uploadingKey = request.key
        overviewNoteUploadState.uploadingHash = request.localHash
        overviewNoteUploadState.callbacks.add(request.onComplete)

        ResourceUploadManager().httpUpload(
            request.localPath,
            object : ResourceUploadManager.ResourceUploadListener {
                override fun onSuccess(uploadResult: Map<String, String>) {
                    // Ignores a result that no longer matches the running upload.
                    if (!isCurrentOverviewNoteUpload(request)) {
                        return
                    }
                    // The upload result is keyed by local file path; a missing or blank URL counts
                    // as failure.
                    val remoteUrl = uploadResult[request.localPath].orEmpty()
                    if (remoteUrl.isBlank()) {
                        completeOverviewNoteUpload(false, request)
                        return
                    }

                    // The uploaded pair is recorded before completion, so a request for the same
                    // pair made from a completion callback is answered without uploading again.
                    overviewNoteUploadState.uploadedKey = request.key
                    overviewNoteUploadState.uploadedHash = request.localHash
                    // Records the remote URL for this key and hash so later needsUpload checks can
                    // compare against it.
                    OverviewHandwritingStore.markUploaded(
                        context = request.context,
                        key = request.key,
                        localPath = request.localPath,
                        localHash = request.localHash,
                        remoteUrl = remoteUrl,
                    )
                    // The server save runs in the background; its failure is only logged and does
                    // not change the success reported below.
                    saveOverviewNoteUrl(request.userId, request.sessionId, remoteUrl)
                    completeOverviewNoteUpload(true, request)
                }

                override fun onError(e: Throwable) {
                    if (!isCurrentOverviewNoteUpload(request)) {
                        return
                    }
                    // Logs the local path with the exception before reporting failure.
                    Log.e(OVERVIEW_HANDWRITING_LOG_TAG, "upload error path=${request.localPath}", e)
                    completeOverviewNoteUpload(false, request)
                }

                override fun showProgress(vararg args: String?) {
                }

                override fun hideProgress() {
                }
            },
        )
    }

    private fun isCurrentOverviewNoteUpload(request: OverviewNoteUploadRequest): Boolean {
        return overviewNoteUploadState.isUploading &&
            overviewNoteUploadState.uploadingKey == request.key &&
            overviewNoteUploadState.uploadingHash == request.localHash
    }

    private fun completeOverviewNoteUpload(
        success: Boolean,
        request: OverviewNoteUploadRequest,
    ) {
        // Cleared before the callbacks run, so a callback that starts an upload starts a new one
        // instead of joining the one that finished.
        overviewNoteUploadState.isUploading = false
        overviewNoteUploadState.uploadingKey = null
        overviewNoteUploadState.uploadingHash = null

        // The list is copied and cleared first because callbacks may add new callbacks while they
        // run.
        val callbacks = overviewNoteUploadState.callbacks.toList()
        overviewNoteUploadState.callbacks.clear()
        callbacks.forEach { callback -> callback(success) }

        val pending = overviewNoteUploadState.pendingRequest
        overviewNoteUploadState.pendingRequest = null
        // A pending request with the same key and hash as the one just finished is dropped, not
        // retried; any other pending request starts now.
        if (pending != null && !isSameOverviewNoteUpload(request, pending)) {
            uploadOverviewNote(pending)
        }
    }

    private fun isSameOverviewNoteUpload(
        current: OverviewNoteUploadRequest,
        pending: OverviewNoteUploadRequest,
    ): Boolean {
        return current.key == pending.key && current.localHash == pending.localHash
    }

    private fun saveOverviewNoteUrl(userId: String, sessionId: Int, noteContent: String) {
        // The remote file URL is sent as the note content for this session.
        resourceModel.saveOverviewNote(
            userId,
            sessionId,
            TopicTrainingOverviewNoteRequest(noteContent),
            object : AbstractOnApiListener<Any>() {
                override fun onSuccess(data: Any?) = Unit

                override fun onError(bean: RequestFailBean?) {
                    Log.e(
                        OVERVIEW_HANDWRITING_LOG_TAG,
                        "saveOverviewNote error code=${bean?.errorCode} tip=${bean?.tipInfo}"
                    )
                }
            }
        )
    }
}
