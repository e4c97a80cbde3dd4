package com.xh.aitutor.topictraining.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.model.AnswerSummaryResponse
import com.xh.aitutor.topictraining.model.ExerciseDraftSnapshot
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.OverviewDraftSnapshot
import com.xh.aitutor.topictraining.model.StageTimer
import com.xh.aitutor.topictraining.model.TopicDetailItemResponse
import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.aitutor.topictraining.model.TopicTrainingAnswerPayloadMapper
import com.xh.aitutor.topictraining.model.TopicTrainingForcedDraftSnapshot
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionMapper
import com.xh.aitutor.topictraining.model.VariantAnswerCardItem
import com.xh.aitutor.topictraining.model.VariantAnswerCardResolver
import com.xh.aitutor.topictraining.presenter.ExercisePresenter
import com.xh.aitutor.topictraining.view.TopicTrainingActiveQuestionTarget
import com.xh.common.base1.BaseFragment
import com.xh.questiontype.bean.QTQuestionEntity

class ExerciseFragment : BaseFragment(), IExerciseView {

    companion object {
        private const val TAG = "ExerciseFragment"
    }

    private var _binding: FragmentExerciseBinding? = null

    private var currentStage: LearningStage = LearningStage.defaultStage()
    private var clickSolutionStep = false
    internal var isSubmittingQuestion = false
    internal var hasNewQuestionRecordSinceTopicEntry = false
    private var currentTopicDetail: TopicDetailItemResponse? = null
    private var currentVariantIndex = 0
    private var currentExampleQuestions: List<TopicQuestionItemResponse> = emptyList()
    private var variantAnswerCardItems: MutableList<VariantAnswerCardItem> = mutableListOf()
    private var currentAnswerCardIndex = -1
    private var pendingCompositeChildIndex: Int? = null
    private var pendingForcedDraftSnapshot: TopicTrainingForcedDraftSnapshot? = null
    /** 本地答题缓存，切题或变式切换时用于回显 */
    private val localAnswerCache: MutableMap<String, AnswerSummaryResponse> = mutableMapOf()
    private val questionTimer = StageTimer()
    private val questionLearningTimer = StageTimer()
    private lateinit var currentQuestionType: String
    private val overviewHandler = Handler(Looper.getMainLooper())
    /**
     * This polls every 200 ms while the overview WebView is visible, and stops by not reposting
     * once it is hidden.
     */
    private val overviewContentHeightRunnable = object : Runnable {
        override fun run() {
            val visible = binding.webOverview.visibility == View.VISIBLE
            if (!visible) return
            syncOverviewContentHeight()
            overviewHandler.postDelayed(this, 200)
        }
    }
    private val overviewNoteState = OverviewNoteRuntimeState()
    private val questionAttemptTimeMs = mutableMapOf<String, Long>()
    private lateinit var learningTimerQuestionId: String
    private lateinit var learningTimerQuestionType: String

    /**
     * Without a view, the canvas cannot be read, so only answers cached earlier are returned. Null
     * means no cached answers at all.
     */
    fun buildForcedExerciseDraft(): ExerciseDraftSnapshot? {
        if (_binding == null) {
            return if (localAnswerCache.isEmpty()) {
                null
            } else {
                ExerciseDraftSnapshot(
                    answerCache = localAnswerCache.toMap(),
                    currentVariantIndex = currentVariantIndex,
                    currentAnswerCardIndex = currentAnswerCardIndex,
                    pendingCompositeChildIndex = pendingCompositeChildIndex
                )
            }
        }

        // LEARNING/OVERVIEW 阶段不抓 question snapshot。
        // 只有用户身处例题或变式页面时，才把当前画布内容缓存到本地。
        if (currentStage == LearningStage.EXAMPLE || currentStage == LearningStage.VARIANT) {
            cacheRenderedQuestionGroupLocally()
        }
        return if (localAnswerCache.isEmpty()) {
            null
        } else {
            ExerciseDraftSnapshot(
                answerCache = localAnswerCache.toMap(),
                currentVariantIndex = currentVariantIndex,
                currentAnswerCardIndex = currentAnswerCardIndex,
                pendingCompositeChildIndex = pendingCompositeChildIndex
            )
        }
    }

    fun buildForcedOverviewDraft(): OverviewDraftSnapshot? {
        val noteKey = overviewNoteKey()
        // A detached fragment makes requireContext() throw. runCatching turns any such failure
        // into null strokes instead of losing the whole draft.
        val strokeContent = runCatching {
            // The note is written first so the local read below returns the current strokes.
            // Without a key, the live view strokes are used instead.
            persistOverviewHandwritingNoteWithKey(noteKey)
            noteKey
                ?.let { (presenter as ExercisePresenter).readLocalOverviewNoteStroke(requireContext(), it) }
                ?: _binding?.overviewHandwritingView?.getStrokes()
        }.getOrNull()
        // Null only when both the key and the strokes are blank. A key with no strokes still
        // yields a draft.
        return if (noteKey.isNullOrBlank() && strokeContent.isNullOrBlank()) {
            null
        } else {
            OverviewDraftSnapshot(noteKey, strokeContent)
        }
    }

    private fun resetTopicSessionState() {
        // This must run before the timers are discarded below, or the learning time of the
        // question being left is lost.
        settleQuestionLearningTime("切换专题")
        clickSolutionStep = false
        currentStage = LearningStage.defaultStage()
        currentQuestionType = ""
        isSubmittingQuestion = false
        hasNewQuestionRecordSinceTopicEntry = false
        currentVariantIndex = 0
        currentExampleQuestions = emptyList()
        localAnswerCache.clear()
        variantAnswerCardItems.clear()
        currentAnswerCardIndex = -1
        pendingCompositeChildIndex = null
        questionTimer.discard()
        questionLearningTimer.discard()
        questionAttemptTimeMs.clear()
        learningTimerQuestionId = ""
        learningTimerQuestionType = ""
        overviewNoteState.resetForNewTopic()
        _binding?.overviewHandwritingView?.clear()
        _binding?.topicTrainingQuestionView?.release()
    }

    private fun applyPendingForcedDraftIfNeeded(detail: TopicDetailItemResponse) {
        val snapshot = pendingForcedDraftSnapshot ?: return
        // A snapshot for another book or catalog is left pending rather than cleared, so it can
        // still apply when the matching topic detail arrives.
        if (snapshot.bookId != detail.bookId || snapshot.catalogId != detail.catalogId) return

        snapshot.exerciseDraft?.let { draft ->
            localAnswerCache.clear()
            localAnswerCache.putAll(draft.answerCache)
            currentVariantIndex = draft.currentVariantIndex
            currentAnswerCardIndex = draft.currentAnswerCardIndex
            pendingCompositeChildIndex = draft.pendingCompositeChildIndex
        }
        snapshot.overviewDraft?.let { draft ->
            val noteKey = overviewNoteKey()
            val strokeContent = draft.strokeInlineContent
            if (!noteKey.isNullOrBlank() && !strokeContent.isNullOrBlank()) {
                (presenter as ExercisePresenter).saveOverviewNoteLocal(requireContext(), noteKey, strokeContent)
                overviewNoteState.setRestoredKey(null)
            }
        }
        // Cleared only after a matching detail, so a forced draft is applied at most once.
        pendingForcedDraftSnapshot = null
    }

    /**
     * For example, session 7, book "b1" and catalog "c2" give "7#b1#c2".
     */
    private fun buildTopicSessionKey(detail: TopicDetailItemResponse): String =
        listOf(sessionId().toString(), detail.bookId, detail.catalogId).joinToString("#")

    private fun applyLocalCache(items: List<TopicQuestionItemResponse>): List<TopicQuestionItemResponse> {
        // 已经写入本地缓存的答题记录（含空草稿）需要优先恢复，保证切题/变式间能回显。
        if (localAnswerCache.isEmpty()) return items
        // A cached entry replaces the item's whole answer. Items without an entry pass through
        // unchanged.
        return items.map { item ->
            val cached = localAnswerCache[item.questionId]
            if (cached != null) {
                item.copy(answer = cached)
            } else {
                item
            }
        }
    }

    private fun cacheRenderedQuestionGroupLocally() {
        val renderedTargets = binding.topicTrainingQuestionView.getRenderedQuestionTargets()
        if (renderedTargets.isEmpty()) return
        renderedTargets.forEach { target ->
            val question = target.first
            val source = target.second
            val questionId = source?.questionId.orEmpty()
            if (questionId.isBlank()) return@forEach
            // Untouched questions with sceneType 1 lose their cache entry so nothing is restored
            // for them. Other scene types cache even an empty draft.
            if (!VariantAnswerCardResolver.hasAnyTrace(question) && question.sceneType == 1) {
                localAnswerCache.remove(questionId)
                return@forEach
            }
            val payloads = TopicTrainingAnswerPayloadMapper.collect(question)
            val submitAnswer = TopicTrainingAnswerPayloadMapper.toUnifiedSingleJson(
                payloads,
                question.sceneType
            )
            // Copying the existing summary keeps its other fields. Only submitAnswer and
            // noteContent are replaced.
            val existing = localAnswerCache[questionId] ?: AnswerSummaryResponse()
            localAnswerCache[questionId] = existing.copy(
                submitAnswer = submitAnswer,
                noteContent = payloads.stemData?.stuReply
            )
        }
    }

    /**
     * True only when the stem has a non-blank reply, the answer area has no trace, and that reply
     * equals the saved noteContent.
     */
    private fun isStemHandwritingAlreadySaved(target: TopicTrainingActiveQuestionTarget): Boolean {
        val questionEntity = target.question.qtQuestionEntity_2 ?: return false
        val stuReply = questionEntity.stemData?.stuReply?.takeIf { it.isNotBlank() } ?: return false
        if (hasAnswerAreaTrace(questionEntity)) return false

        // The local cache takes precedence over the answer that came with the question item.
        val answerSummary = localAnswerCache[target.sourceItem?.questionId.orEmpty()]
            ?: target.sourceItem?.answer
        val savedNoteContent = answerSummary?.noteContent?.takeIf { it.isNotBlank() } ?: return false
        return stuReply == savedNoteContent
    }

    /**
     * Any single field counts as a trace. A sectionIndex other than -1 counts even when no reply
     * text exists. Null entries are skipped.
     */
    private fun hasAnswerAreaTrace(questionEntity: QTQuestionEntity): Boolean {
        val resultDataSparse = questionEntity.resultDataSparse ?: return false
        for (i in 0 until resultDataSparse.size()) {
            val resultEntity = resultDataSparse[resultDataSparse.keyAt(i)] ?: continue
            if (!resultEntity.stuReply.isNullOrBlank()) return true
            if (!resultEntity.stuReplyCachedBitmapPath.isNullOrBlank()) return true
            if (!resultEntity.stuReviseData.isNullOrBlank()) return true
            if (!resultEntity.photoStuReply.isNullOrEmpty()) return true
            if (resultEntity.sectionIndex != -1) return true
        }
        return false
    }

    private fun renderOverview() {
        binding.topicTrainingQuestionView.visibility = View.GONE
        refreshSubmitButton()
        // Pending runs are removed so a loop from an earlier render does not keep going.
        overviewHandler.removeCallbacks(overviewContentHeightRunnable)
        binding.webOverview.scrollTo(0, 0)
        binding.overviewHandwritingView.translationY = 0f
        // Posted so the sizing runs after layout. The binding may already be gone by then.
        binding.webOverview.post {
            val currentBinding = _binding ?: return@post
            val overlay = currentBinding.overviewHandwritingView
            val layoutParams = overlay.layoutParams
            // The container may not be measured yet. A minimum of 1 keeps the overlay height a
            // positive pixel value.
            layoutParams.height = currentBinding.layoutOverviewContainer.height.coerceAtLeast(1)
            overlay.layoutParams = layoutParams
            syncOverviewContentHeight()
            restoreOverviewHandwritingNote()
        }
        val html = buildOverviewHtml()
        binding.webOverview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        // Sensors Web 混合埋点
        SensorsDataAutoTrackHelper.loadDataWithBaseURL2(
            binding.webOverview,
            null,
            html,
            "text/html",
            "UTF-8",
            null
        )
        
        // WebView加载完成后重新注入JavaScript监听器
        binding.webOverview.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first layout so each render schedules the injection only once.
                binding.webOverview.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // 延迟重新注入JavaScript
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    Log.d(TAG, "WebView加载完成，重新注入JavaScript")
                    setupWebViewSelectionListener()
                }, 500) // 延迟500毫秒
            }
        })
    }

    private fun renderQuestionStage(stage: LearningStage) {
        binding.scrollVariantAnswerCard.visibility = if (stage == LearningStage.VARIANT) View.VISIBLE else View.GONE
        binding.tvSolutionStep.visibility = if (stage == LearningStage.EXAMPLE) View.VISIBLE else View.GONE
        binding.tvQuestionPlaceholder.visibility = View.GONE
        binding.topicTrainingQuestionView.visibility = View.VISIBLE
        val groups = TopicTrainingQuestionMapper.splitQuestions(currentTopicDetail?.questions)
        if (stage == LearningStage.VARIANT) {
            ensureVariantAnswerCardItems(groups)
            // With no variants, the total is treated as 1, so both buttons are dimmed at index 0.
            // With 3 variants at index 2, only "next" is dimmed.
            val variantTotal = groups.variants.size.coerceAtLeast(1)
            binding.btnPrevVariant.visibility = View.VISIBLE
            binding.btnNextVariant.visibility = View.VISIBLE
            binding.btnPrevVariant.alpha = if (currentVariantIndex > 0) 1f else 0.35f
            binding.btnNextVariant.alpha = if (currentVariantIndex >= variantTotal - 1) 0.35f else 1f
            renderVariantAnswerCard()
        } else {
            binding.btnPrevVariant.visibility = View.GONE
            binding.btnNextVariant.visibility = View.GONE
        }
        val questions = if (stage == LearningStage.EXAMPLE) {
            // The example questions are stored only in the example stage.
            currentExampleQuestions = groups.example
            groups.example
        } else {
            // An index past the last variant gives an empty list instead of throwing.
            groups.variants.getOrNull(currentVariantIndex).orEmpty()
        }
        (presenter as ExercisePresenter).prepareQtQuestions(applyLocalCache(questions))
    }

}
