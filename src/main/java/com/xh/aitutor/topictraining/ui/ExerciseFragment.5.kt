package com.xh.aitutor.topictraining.ui

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.Toast
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.aitutor.R
import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.StageTimer
import com.xh.aitutor.topictraining.model.TopicDetailItemResponse
import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.aitutor.topictraining.model.TopicTrainingForcedDraftSnapshot
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionType
import com.xh.aitutor.topictraining.model.TopicTrainingTimerModel
import com.xh.aitutor.topictraining.presenter.ExercisePresenter
import com.xh.common.base1.BaseFragment

class ExerciseFragment : BaseFragment(), IExerciseView {

    companion object {
        private const val TAG = "StageTimer"
    }

    private var _binding: FragmentExerciseBinding? = null

    private var currentTopicDetail: TopicDetailItemResponse? = null

    private var currentTopicSessionKey: String? = null

    private var currentExampleQuestions: List<TopicQuestionItemResponse> = emptyList()

    private var currentStage: LearningStage? = null
    private var overviewWasShown = false
    private val overviewTimer = StageTimer()
    private val questionTimer = StageTimer()
    private val questionLearningTimer = StageTimer()
    private val timerModel = TopicTrainingTimerModel()
    /**
     * Blank means the learning timer has no question; both fields are cleared whenever it is
     * settled.
     */
    private var learningTimerQuestionId: String = ""
    private var learningTimerQuestionType: String = ""

    private fun applyOverviewHandwritingStroke(stroke: String) {
        AppMethodBeat.i(1088)
        // Returns silently when the view is gone, so the stroke is dropped.
        val binding = _binding ?: run {
            AppMethodBeat.o(1088)
            return
        }
        // Posting defers the restore until the overview web view has run its queued work, so
        // `_binding` is checked again inside: the view may be destroyed before the runnable runs.
        binding.webOverview.post {
            AppMethodBeat.i(1203)
            val activeBinding = _binding ?: run {
                AppMethodBeat.o(1203)
                return@post
            }
            activeBinding.overviewHandwritingView.restoreToImage(stroke)
            // The handwriting layer moves against the page scroll so strokes stay over the same
            // content. For example, scrollY 300 gives translationY -300f.
            activeBinding.overviewHandwritingView.translationY =
                -activeBinding.webOverview.scrollY.toFloat()
            AppMethodBeat.o(1203)
        }
        AppMethodBeat.o(1088)
    }

    private fun overviewNoteKey(): String? {
        AppMethodBeat.i(1089)
        // Returns null while no topic detail is set.
        val detail = currentTopicDetail ?: run {
            AppMethodBeat.o(1089)
            return null
        }
        val key = (presenter as ExercisePresenter).overviewNoteKey(
            userId = userId(),
            sessionId = sessionId(),
            catalogId = detail.catalogId
        )
        AppMethodBeat.o(1089)
        return key
    }

    fun saveContextTipsScreenshot(bitmap: Bitmap): String {
        AppMethodBeat.i(1090)
        val path = (presenter as ExercisePresenter).saveContextTipsScreenshot(requireContext(), bitmap)
        AppMethodBeat.o(1090)
        return path
    }

    /**
     * The note is saved first. The overview and answer timers are paused, but the learning timer
     * is settled and reported, so each foreground span is reported as its own increment.
     */
    override fun onPause() {
        AppMethodBeat.i(1091)
        super.onPause()
        persistOverviewHandwritingNote()
        overviewTimer.pause()
        questionTimer.pause()
        settleQuestionLearningTime("页面进入后台")
        AppMethodBeat.o(1091)
    }

    override fun onResume() {
        AppMethodBeat.i(1092)
        super.onResume()
        // Only resumed if the overview was shown before; otherwise it stays untouched.
        if (overviewWasShown) {
            overviewTimer.resume()
        }
        questionTimer.resume()
        // Does nothing unless `questionTimer` is IDLE, so it only starts a fresh count when there
        // was nothing to resume.
        startQuestionTimerForActiveQuestion("页面回到前台，继续作答计时")
        startQuestionLearningTimerForActiveQuestion()
        AppMethodBeat.o(1092)
    }

    private var pendingForcedDraftSnapshot: TopicTrainingForcedDraftSnapshot? = null

    private var clickSolutionStep = false

    fun getClickSolutionStep(): Boolean {
        return clickSolutionStep
    }

    private fun initListener() {
        AppMethodBeat.i(1093)
        binding.tabOverview.setOnClickListener {
            AppMethodBeat.i(1204)
            renderStage(LearningStage.OVERVIEW)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1204)
        }
        binding.tabExample.setOnClickListener {
            AppMethodBeat.i(1205)
            renderStage(LearningStage.EXAMPLE)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1205)
        }
        binding.tabVariant.setOnClickListener {
            AppMethodBeat.i(1206)
            renderStage(LearningStage.VARIANT)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1206)
        }
        binding.tabReport.setOnClickListener {
            AppMethodBeat.i(1207)
            (activity as? TopicTrainingActivity)?.openLearningStage(
                LearningStage.REPORT,
                { }
            )
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1207)
        }
        binding.btnGetContextTips.setOnClickListener {
            AppMethodBeat.i(1208)
            (activity as? TopicTrainingActivity)?.startContextTipsSelection()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1208)
        }
        binding.tvSolutionStep.setOnClickListener {
            AppMethodBeat.i(1209)
            // Set on every tap, even when no explanation exists.
            clickSolutionStep = true
            val activeExplainIndex = binding.topicTrainingQuestionView.getActiveExplainIndex()
            // An index outside the list gives null, then an empty explanation, so the toast path
            // is taken.
            val activeQuestion = currentExampleQuestions.getOrNull(activeExplainIndex)
            val explainContent = activeQuestion?.explainContent.orEmpty()
            if (explainContent.isEmpty()) {
                Toast.makeText(
                    context,
                    getString(R.string.topic_training_solution_no_explain),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                (presenter as ExercisePresenter).markSolutionViewed(
                    userId = userId(),
                    sessionId = sessionId(),
                    questionId = activeQuestion?.questionId.orEmpty()
                )
                showSolutionStepPanel(
                    explainContent = explainContent,
                    lectureUrl = activeQuestion?.lectureUrl.orEmpty(),
                    resourceType = activeQuestion?.resourceType ?: 0
                )
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1209)
        }
        binding.btnCollapseSolution.setOnClickListener {
            AppMethodBeat.i(1210)
            hideSolutionStepPanel()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1210)
        }
        binding.tvSubmit.setOnClickListener {
            AppMethodBeat.i(1211)
            handleQuestionAction()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1211)
        }
        binding.btnPrevVariant.setOnClickListener {
            AppMethodBeat.i(1212)
            navigateVariant(-1)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1212)
        }
        binding.btnNextVariant.setOnClickListener {
            AppMethodBeat.i(1213)
            navigateVariant(1)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1213)
        }
        binding.tvStageTitle.setOnClickListener {
            AppMethodBeat.i(1214)
            getCurrentQuestionContext()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1214)
        }
        AppMethodBeat.o(1093)
    }

    private fun renderStage(stage: LearningStage) {
        AppMethodBeat.i(1094)
        // REPORT is never stored as `currentStage`. Time is settled and the overview timer is
        // stopped first. The report dialog opens only after a nonzero overview time uploads
        // successfully, or right away when that time is 0. On failure a toast is shown instead,
        // and the stopped overview seconds are not kept.
        if (stage == LearningStage.REPORT) {
            settleActiveQuestionTime("结束练习")
            val overviewSeconds = overviewTimer.stopAndGetSeconds()
            if (overviewSeconds > 0) {
                reportOverviewTime(overviewSeconds) { success ->
                    AppMethodBeat.i(1256)
                    if (success) {
                        showTopicTrainingReportDialog()
                    } else {
                        Toast.makeText(context?.applicationContext, "耗时上报失败", Toast.LENGTH_LONG).show()
                    }
                    AppMethodBeat.o(1256)
                }
                AppMethodBeat.o(1094)
                return
            }
            showTopicTrainingReportDialog()
            AppMethodBeat.o(1094)
            return
        }

        // The answer card is settled while `currentStage` still says VARIANT.
        if (currentStage == LearningStage.VARIANT && stage != LearningStage.VARIANT) {
            settleCurrentAnswerCardItem()
        }
        // 切换到其他学习模块时结算学习时长并暂存当前题目用时。
        if (stage != currentStage) {
            // Runs before `currentStage` changes. The learning timer reports with its stored
            // question id and type, and the stash below still sees the old stage.
            settleQuestionLearningTime("切换学习模块")
            stashActiveQuestionTime()
        }
        currentStage = stage

        if (stage == LearningStage.OVERVIEW) {
            // Answer time is not carried across the overview. On return,
            // `startQuestionTimerForActiveQuestion` only starts again from IDLE.
            if (questionTimer.state != StageTimer.State.IDLE) {
                Log.d(TAG, "切回概要，丢弃做题计时")
                questionTimer.discard()
            }
        }

        // 折叠解题步骤面板
        binding.layoutSolutionStepPanel.animate().cancel()
        // The offset is reset so the next show of the panel starts from its resting position, not
        // from a cancelled animation's partial offset.
        binding.layoutSolutionStepPanel.translationY = 0f
        binding.layoutSolutionStepPanel.visibility = View.GONE

        binding.tvStageTitle.text = getString(stage.titleRes)
        updateTabStyles(stage)

        binding.webOverview.visibility = if (stage == LearningStage.OVERVIEW) View.VISIBLE else View.GONE
        binding.layoutOverviewContainer.visibility = if (stage == LearningStage.OVERVIEW) View.VISIBLE else View.GONE
        // The toolbar shows for overview and both question stages;
        // `bindOverviewHandwritingForStage` runs after these visibilities are set.
        binding.layoutQuestionToolbar.visibility = if (
            stage == LearningStage.OVERVIEW ||
            stage == LearningStage.EXAMPLE ||
            stage == LearningStage.VARIANT
        ) View.VISIBLE else View.GONE
        binding.layoutQuestionStage.visibility = if (stage == LearningStage.EXAMPLE || stage == LearningStage.VARIANT) View.VISIBLE else View.GONE
        bindOverviewHandwritingForStage(stage)

        when (stage) {
            LearningStage.OVERVIEW -> renderOverview()
            LearningStage.EXAMPLE -> renderQuestionStage(stage)
            LearningStage.VARIANT -> renderQuestionStage(stage)
            else -> Unit
        }
        if (stage == LearningStage.OVERVIEW) {
            refreshSubmitButton()
        }
        refreshQuestionToolbar()
        AppMethodBeat.o(1094)
    }

    /**
     * 仅在 Fragment 已 resume、当前为例题/变式、激活题目带有来源题卡且为单题模式，
     * 并且作答计时器空闲时才开始作答计时。
     */
    private fun startQuestionTimerForActiveQuestion(logMessage: String) {
        AppMethodBeat.i(1095)
        // `isResumed` keeps the timer from starting while in the background; `onResume` calls this
        // again. An already running or paused timer is left alone.
        if (!isResumed || questionTimer.state != StageTimer.State.IDLE) {
            AppMethodBeat.o(1095)
            return
        }
        if (currentStage != LearningStage.EXAMPLE && currentStage != LearningStage.VARIANT) {
            AppMethodBeat.o(1095)
            return
        }
        val activeTarget = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        if (activeTarget?.sourceItem == null) {
            AppMethodBeat.o(1095)
            return
        }
        // 仅单题模式（sceneType == 1）计时
        if (activeTarget.question.sceneType != 1) {
            AppMethodBeat.o(1095)
            return
        }
        // Seeded before `start()` so the new count builds on the question's earlier attempt time.
        seedQuestionAttemptTime(activeTarget)
        questionTimer.start()
        Log.d(TAG, logMessage)
        AppMethodBeat.o(1095)
    }

    /**
     * 本轮学习时长：例题/变式中的已激活题目开始计时。
     * 离开前台、切换学习模块或结束练习时结算。
     */
    private fun startQuestionLearningTimerForActiveQuestion() {
        AppMethodBeat.i(1096)
        if (!isResumed) {
            AppMethodBeat.o(1096)
            return
        }
        if (currentStage != LearningStage.EXAMPLE && currentStage != LearningStage.VARIANT) {
            AppMethodBeat.o(1096)
            return
        }
        if (questionLearningTimer.state != StageTimer.State.IDLE) {
            AppMethodBeat.o(1096)
            return
        }
        val activeTarget = _binding?.topicTrainingQuestionView?.getActiveQuestionTarget()
            ?: run {
                AppMethodBeat.o(1096)
                return
            }
        val questionId = resolveTimerQuestionId(activeTarget)
        val questionType = TopicTrainingQuestionType.fromStage(currentStage)
        // A blank id, or a stage that maps to a blank type, leaves the timer IDLE.
        if (questionId.isBlank() || questionType.isBlank()) {
            AppMethodBeat.o(1096)
            return
        }
        learningTimerQuestionId = questionId
        learningTimerQuestionType = questionType
        questionLearningTimer.start()
        AppMethodBeat.o(1096)
    }

    /** 结算学习时长增量并上报，同时清空记录的题目信息。 */
    private fun settleQuestionLearningTime(reason: String) {
        AppMethodBeat.i(1097)
        // An IDLE timer has nothing to report, so the stored id and type are left as they are.
        if (questionLearningTimer.state == StageTimer.State.IDLE) {
            AppMethodBeat.o(1097)
            return
        }
        val seconds = questionLearningTimer.stopAndGetSeconds()
        val questionId = learningTimerQuestionId
        val questionType = learningTimerQuestionType
        // Cleared before the checks below, so a zero-second or incomplete span still drops the
        // stale question.
        learningTimerQuestionId = ""
        learningTimerQuestionType = ""
        // Spans of 0 seconds or less are dropped without a report.
        if (seconds <= 0 || questionId.isBlank() || questionType.isBlank()) {
            AppMethodBeat.o(1097)
            return
        }
        Log.d(TAG, "$reason，学习时长增量 ${seconds}s，question_id=$questionId")
        timerModel.reportQuestionLearningTime(
            userId = userId(),
            sessionId = sessionId(),
            questionId = questionId,
            questionType = questionType,
            questionLearningTimeSeconds = seconds
        )
        AppMethodBeat.o(1097)
    }

    /**
     * 结算学习时长；例题/变式的作答计时进行中时，暂存当前激活题目的用时。
     */
    fun settleActiveQuestionTime(reason: String) {
        AppMethodBeat.i(1098)
        settleQuestionLearningTime(reason)
        if (currentStage != LearningStage.EXAMPLE && currentStage != LearningStage.VARIANT) {
            AppMethodBeat.o(1098)
            return
        }
        // Only a running or paused answer timer is stashed. The learning time above is settled in
        // every stage.
        if (questionTimer.state == StageTimer.State.IDLE) {
            AppMethodBeat.o(1098)
            return
        }
        val activeTarget = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        val questionId = resolveTimerQuestionId(activeTarget)
        val seconds = stashActiveQuestionTime(activeTarget)
        Log.d(TAG, "$reason，题目用时暂存 ${seconds}ms，question_id=$questionId")
        AppMethodBeat.o(1098)
    }

    fun renderTopicStage(stage: LearningStage, detail: TopicDetailItemResponse) {
        AppMethodBeat.i(1099)
        // Saved before `currentTopicDetail` is replaced, because `overviewNoteKey()` builds the
        // key from the current detail. Saving later would file the old topic's note under the new
        // topic.
        persistOverviewHandwritingNote()
        val detailKey = buildTopicSessionKey(detail)
        // Topic identity is the session key. A new detail with the same key keeps timers and
        // session state.
        val topicChanged = currentTopicSessionKey != detailKey
        currentTopicDetail = detail
        if (topicChanged) {
            currentTopicSessionKey = detailKey
            resetTopicSessionState()
        }
        // Applied after any reset and before rendering, so the rendered stage sees the pending
        // draft.
        applyPendingForcedDraftIfNeeded(detail)
        renderStage(stage)
        AppMethodBeat.o(1099)
    }

    /** 清空当前章节快照与会话状态。 */
    fun clearTopicSessionSnapshot() {
        AppMethodBeat.i(1100)
        currentTopicDetail = null
        currentTopicSessionKey = null
        resetTopicSessionState()
        AppMethodBeat.o(1100)
    }

    /**
     * 返回当前学习阶段。
     */
    fun currentLearningStage(): LearningStage? = currentStage

    /**
     * 设置待套用的强制草稿快照。
     */
    fun setPendingForcedDraft(snapshot: TopicTrainingForcedDraftSnapshot?) {
        // Passing null clears any pending snapshot.
        pendingForcedDraftSnapshot = snapshot
    }

}
