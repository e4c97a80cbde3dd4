package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.model.AnswerSummaryResponse
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.OverviewHandwritingSaveResult
import com.xh.aitutor.topictraining.model.StageTimer
import com.xh.aitutor.topictraining.model.TopicDetailItemResponse
import com.xh.aitutor.topictraining.model.TopicTrainingAnswerPayloadMapper
import com.xh.aitutor.topictraining.model.VariantAnswerCardItem
import com.xh.aitutor.topictraining.model.VariantAnswerCardResolver
import com.xh.common.base1.BaseFragment

class ExerciseFragment : BaseFragment(), IExerciseView {

    private var _binding: FragmentExerciseBinding? = null

    private var currentTopicDetail: TopicDetailItemResponse? = null

    private var pendingCompositeChildIndex: Int? = null

    private var variantAnswerCardItems: MutableList<VariantAnswerCardItem> = mutableListOf()

    private var currentAnswerCardIndex = -1

    private var currentStage: LearningStage? = null

    // 本地答案缓存（按题目 id 存储）
    private val localAnswerCache = mutableMapOf<String, AnswerSummaryResponse>()

    private val questionTimer = StageTimer()

    private val overviewNoteState = OverviewNoteRuntimeState()

    // 各题累计作答时长（毫秒）
    private val questionAttemptTimeMs = mutableMapOf<String, Long>()

    // 持久化总览笔迹到本地（传入明确的 key）
    private fun persistOverviewHandwritingNoteWithKey(key: String?): OverviewHandwritingSaveResult? {
        val b = _binding ?: return null
        val localKey = key?.takeIf { it.isNotBlank() } ?: return null
        // Blank strokes write nothing and return null.
        val strokes = b.overviewHandwritingView.strokes.takeIf { it.isNotBlank() } ?: return null
        val saved = presenter.saveOverviewNoteLocal(requireContext(), localKey, strokes) ?: return null
        overviewNoteState.localPath = saved.path
        return saved
    }

    private fun hasPendingOverviewNoteUpload(): Boolean {
        val key = overviewNoteKey() ?: return false
        // Current strokes are written first so the hash matches what is on screen; with a blank
        // canvas nothing is written and the stored file's hash is used.
        val persisted = persistOverviewHandwritingNoteWithKey(key)
        val localHash = persisted?.hash ?: presenter.localOverviewNoteHash(requireContext(), key)
        if (localHash.isNullOrBlank()) {
            return false
        }
        // The baseline is the hash recorded at restore or discard, so an unchanged note is never
        // reported as pending.
        if (localHash == overviewNoteState.baselineHash) {
            return false
        }
        return presenter.overviewNoteNeedsUpload(requireContext(), key, localHash)
    }

    fun hasPendingLearningChanges(): Boolean {
        return hasPendingQuestionSave() || hasPendingOverviewNoteUpload()
    }

    fun savePendingLearningChanges(onComplete: (Boolean) -> Unit) {
        // The question answer is saved first; the overview note is only uploaded after that
        // succeeds, and a failed question save ends with false without touching the note.
        savePendingQuestionIfNeeded { questionSaved ->
            if (!questionSaved) {
                onComplete(false)
                return@savePendingQuestionIfNeeded
            }
            uploadPendingOverviewNote { overviewSaved ->
                onComplete(overviewSaved)
            }
        }
    }

    fun savePendingOverviewHandwriting(onComplete: (Boolean) -> Unit) {
        uploadPendingOverviewNote(onComplete)
    }

    fun discardPendingLearningChanges() {
        discardPendingQuestionChanges()
        discardPendingOverviewChanges()
        questionTimer.discard()
        questionAttemptTimeMs.clear()
    }

    // 上传待上传的总览笔迹；无需上传时直接回调成功
    internal fun uploadPendingOverviewNote(onComplete: (Boolean) -> Unit) {
        val key = overviewNoteKey()
        val saved = persistOverviewHandwritingNoteWithKey(key)
        val path = saved?.path ?: overviewNoteState.localPath ?: key?.let {
            presenter.localOverviewNotePath(requireContext(), it)
        }
        var hash = saved?.hash
        if (hash == null) {
            hash = key?.let { presenter.localOverviewNoteHash(requireContext(), it) }
        }

        // Missing path, key or hash, or a note the presenter reports as already uploaded, counts
        // as success, so callers are never blocked on an overview note that has nothing to send.
        if (path.isNullOrBlank() || key == null || hash.isNullOrBlank() || !presenter.overviewNoteNeedsUpload(requireContext(), key, hash)) {
            onComplete(true)
            return
        }

        presenter.uploadOverviewNote(
            requireContext(),
            userId(),
            sessionId(),
            key,
            path,
            hash,
            onComplete
        )
    }

    private fun hasPendingQuestionSave(): Boolean {
        if (currentStage != LearningStage.EXAMPLE && currentStage != LearningStage.VARIANT) {
            return false
        }
        val target = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        val item = target?.sourceItem ?: return false
        // Questions with sceneType 4 never count as pending saves.
        if (target.question.sceneType == 4) {
            return false
        }
        val cached = localAnswerCache[item.questionId]
        if (cached != null && isPersistedAnswer(cached)) {
            return false
        }
        if (!VariantAnswerCardResolver.hasAnyTrace(target.question)) {
            return false
        }
        if (isStemHandwritingAlreadySaved(target)) {
            return false
        }
        return true
    }

    private fun savePendingQuestionIfNeeded(onComplete: (Boolean) -> Unit) {
        if (!hasPendingQuestionSave()) {
            onComplete(true)
            return
        }
        val target = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        if (target == null || target.sourceItem == null) {
            onComplete(true)
            return
        }
        val collectedQuestion = target.questionView.getQuestion()
        val timerQuestionId = resolveTimerQuestionId(target)
        // Stashing before the read folds the running interval into questionAttemptTimeMs, so the
        // submitted time includes the current attempt.
        stashActiveQuestionTime(target)
        // Accumulated milliseconds are truncated to whole seconds, e.g. 12,500 ms becomes 12; a
        // question with no recorded time submits 0.
        val timeSecond = questionAttemptTimeMs[timerQuestionId]?.div(1000)?.toInt() ?: 0
        submitCollectedAnswer(
            target = target,
            collectedQuestion = collectedQuestion,
            targetSceneType = collectedQuestion.sceneType,
            attemptTotalSeconds = timeSecond,
            onSuccess = {
                completeQuestionTimeSubmission(timerQuestionId)
                settleCurrentAnswerCardItem()
                onComplete(true)
            },
            onFailure = {
                resumeQuestionAttempt(timerQuestionId)
                onComplete(false)
            }
        )
    }

    private fun discardPendingQuestionChanges() {
        // Only answers that are not persisted are dropped; persisted ones stay cached.
        localAnswerCache.entries.removeAll { (_, answer) -> !isPersistedAnswer(answer) }
        variantAnswerCardItems.clear()
        currentAnswerCardIndex = -1
        pendingCompositeChildIndex = null
    }

    private fun discardPendingOverviewChanges() {
        val key = overviewNoteKey() ?: return
        presenter.discardOverviewNoteLocalChanges(requireContext(), key)
        overviewNoteState.localPath = presenter.localOverviewNotePath(requireContext(), key)
        overviewNoteState.baselineHash = presenter.localOverviewNoteHash(requireContext(), key)
        // Clearing restoredKey lets the next restore reload the reverted note into the view.
        overviewNoteState.restoredKey = null
    }

    private fun isPersistedAnswer(answer: AnswerSummaryResponse): Boolean {
        if (!answer.selfCheckResult.isNullOrBlank() || !answer.systemResult.isNullOrBlank()) {
            return true
        }
        val payloadMap = TopicTrainingAnswerPayloadMapper.resolvePayloadMap(answer.answerContent)
        if (payloadMap.isNotEmpty()) {
            // With per-question payloads, the answer counts as persisted only when every payload
            // has sceneType 4; an empty map falls back to the single-payload lookup.
            return payloadMap.values.all { it.payload.sceneType == 4 }
        }
        return TopicTrainingAnswerPayloadMapper
            .resolvePayloadForQuestion(answer.answerContent, null)
            ?.sceneType == 4
    }

    private fun restoreOverviewHandwritingNote() {
        val key = overviewNoteKey() ?: return
        // 如果已在当前 key 下恢复过，避免重复 setStrokes / 重复 IO
        if (overviewNoteState.restoredKey == key) return
        // The key is marked before any IO, so repeat calls skip even when no note was found.
        overviewNoteState.restoredKey = key
        val local = presenter.readLocalOverviewNoteStroke(requireContext(), key)
        if (local != null) {
            applyOverviewHandwritingStroke(local)
            overviewNoteState.localPath = presenter.localOverviewNotePath(requireContext(), key)
            overviewNoteState.baselineHash = presenter.localOverviewNoteHash(requireContext(), key)
            return
        }
        val remote = currentTopicDetail?.overviewNoteUrl
            ?: currentTopicDetail?.overviewNoteUrl
            ?: presenter.cachedOverviewNoteRemoteUrl(requireContext(), key)
        if (remote.isNullOrBlank()) return
        // 以 http 开头时下载远端笔迹，否则按内联笔迹解析
        if (remote.startsWith("http")) {
            presenter.loadRemoteOverviewNoteStroke(remote) { stroke ->
                activity?.runOnUiThread {
                    if (stroke != null) {
                        applyOverviewHandwritingStroke(stroke)
                        // 远端恢复走本地持久化链路，写入方式与手写保存一致
                        val saved = presenter.saveOverviewNoteLocal(requireContext(), key, stroke)
                        overviewNoteState.localPath = saved?.path
                        overviewNoteState.baselineHash = saved?.hash
                    }
                }
            }
        } else {
            presenter.parseOverviewNoteInlineStroke(remote)?.let { stroke ->
                applyOverviewHandwritingStroke(stroke)
                val saved = presenter.saveOverviewNoteLocal(requireContext(), key, stroke)
                overviewNoteState.localPath = saved?.path
                overviewNoteState.baselineHash = saved?.hash
            }
        }
    }

}
