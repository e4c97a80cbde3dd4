package com.xh.aitutor.topictraining.ui

import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.xh.aitutor.R
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.TopicTrainingAnswerPayloadMapper
import com.xh.aitutor.topictraining.model.TopicTrainingCollectedQuestionAnswer
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionAction
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionFlow
import com.xh.aitutor.topictraining.model.TopicTrainingResourceModel
import com.xh.aitutor.topictraining.model.TopicTrainingSubmitAnswerRequest
import com.xh.aitutor.topictraining.view.TopicTrainingActiveQuestionTarget
import com.xh.common.base1.BaseFragment
import com.xh.questiontype.bean.QTQuestion

class ExerciseFragment : BaseFragment(), IExerciseView {

    private var currentQuestionType: String = ""

    private val answerModel = TopicTrainingResourceModel(this)

    private var currentStage: LearningStage? = null
    internal var isSubmittingQuestion = false
    /**
     * Accumulated attempt time in milliseconds, keyed by the timer question id. For a composite
     * child this id is the one resolveTimerQuestionId returns, not necessarily the child's own id.
     */
    private val questionAttemptTimeMs = mutableMapOf<String, Long>()

    /**
     * Order matters here. A hidden toolbar hides both tool views, the overview stage returns
     * early, and only then is the question stage checked.
     */
    private fun refreshQuestionToolbar() {
        val toolbarVisible = binding.layoutQuestionToolbar.visibility == View.VISIBLE
        if (!toolbarVisible) {
            binding.overviewHandWritingToolView.visibility = View.GONE
            binding.handWritingToolView.visibility = View.GONE
            return
        }
        // 概览阶段工具栏仅用于展示整卷写笔记（无提交 / 模版 / 提示 / 切换按钮）
        if (currentStage == LearningStage.OVERVIEW) {
            binding.layoutQuestionToolbar.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            binding.scrollVariantAnswerCard.visibility = View.GONE
            binding.handWritingToolView.visibility = View.GONE
            binding.overviewHandWritingToolView.visibility = View.VISIBLE
            binding.tvSolutionStep.visibility = View.GONE
            binding.btnGetContextTips.visibility = View.GONE
            binding.btnPrevVariant.visibility = View.GONE
            binding.btnNextVariant.visibility = View.GONE
            binding.tvSubmit.visibility = View.GONE
            return
        }
        binding.overviewHandWritingToolView.visibility = View.GONE
        if (binding.layoutQuestionStage.visibility != View.VISIBLE) {
            binding.handWritingToolView.visibility = View.GONE
            return
        }
        binding.layoutQuestionToolbar.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        binding.btnGetContextTips.visibility = View.VISIBLE
        val target = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        // Without a source item there is no question to attach handwriting to, so the tool is
        // hidden.
        if (target == null || target.sourceItem == null) {
            binding.handWritingToolView.visibility = View.GONE
            return
        }
        val question = target.question
        val questionType = TopicTrainingQuestionFlow.questionSystemType(question)
        // Only SELF_CHECK and SUBMIT show the handwriting tool.
        when (TopicTrainingQuestionFlow.actionFor(question.sceneType, questionType)) {
            TopicTrainingQuestionAction.SELF_CHECK,
            TopicTrainingQuestionAction.SUBMIT -> {
                binding.handWritingToolView.visibility = View.VISIBLE
            }
            TopicTrainingQuestionAction.REDO -> {
                binding.handWritingToolView.visibility = View.GONE
            }
            else -> {
                binding.handWritingToolView.visibility = View.GONE
            }
        }
    }


    private fun applySubmitButtonPrimaryStyle() {
        binding.tvSubmit.setBackgroundResource(R.drawable.bg_exercise_submit_btn)
        binding.tvSubmit.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
    }

    private fun applySubmitButtonToolbarStyle() {
        binding.tvSubmit.setBackgroundResource(R.drawable.bg_toolbar_button)
        binding.tvSubmit.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_4a4d52))
    }

    private fun handleQuestionAction() {
        // Taps are ignored while a submission is in flight, so a second tap cannot start a
        // duplicate upload or submit.
        if (isSubmittingQuestion) return
        val target = binding.topicTrainingQuestionView.getActiveQuestionTarget() ?: return
        val question = target.question
        val action = TopicTrainingQuestionFlow.actionFor(
            sceneType = question.sceneType,
            questionType = TopicTrainingQuestionFlow.questionSystemType(question),
        )
        when (action) {
            TopicTrainingQuestionAction.SELF_CHECK -> handleSubmitAction(target)
            TopicTrainingQuestionAction.SUBMIT -> handleProofreadAction(target)
            TopicTrainingQuestionAction.REDO -> handleRedoAction(target)
            else -> Unit
        }
    }

    private fun handleSubmitAction(target: TopicTrainingActiveQuestionTarget) {
        val activeQuestion = target.questionView.question
        // Scene type 1 must be fully answered and scene type 2 must have its self-check filled in.
        // Any other scene type skips both checks.
        if (activeQuestion.sceneType == 1 &&
            !TopicTrainingQuestionFlow.isQuestionFinished(activeQuestion)
        ) {
            Toast.makeText(
                context,
                getString(R.string.topic_training_question_incomplete),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (activeQuestion.sceneType == 2 &&
            !TopicTrainingQuestionFlow.isSelfCheckComplete(activeQuestion)
        ) {
            Toast.makeText(
                context,
                getString(R.string.topic_training_self_check_incomplete),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // 复合题只有作答子题全部完成才允许提交
        if (target.isCompositeChild && !isCompositeGroupReadyForSubmit()) {
            Toast.makeText(
                context,
                getString(R.string.topic_training_question_incomplete),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val timerQuestionId = resolveTimerQuestionId(target)
        stashActiveQuestionTime(target)

        // The time is read only after the stash call. Integer division truncates, so 65400 ms is
        // sent as 65 seconds, and an id with no entry is sent as 0.
        val attemptSeconds = ((questionAttemptTimeMs[timerQuestionId] ?: 0L) / 1000L).toInt()
        submitCollectedAnswer(
            target = target,
            collectedQuestion = activeQuestion,
            targetSceneType = 4,
            attemptTotalSeconds = attemptSeconds,
            onSuccess = {
                completeQuestionTimeSubmission(timerQuestionId)
                val prepared = TopicTrainingQuestionFlow.prepareSubmit(activeQuestion)
                // 复合题：卡片状态取当前复合组状态并标记整组已提交；单题：按整题结果标记
                if (target.isCompositeChild) {
                    // A composite card takes the status of the whole group rather than this
                    // child's prepared result, and the group is then marked submitted as one unit.
                    markCurrentAnswerCardSubmitted(resolveCurrentCompositeCardStatus())
                    binding.topicTrainingQuestionView.markCurrentGroupSubmitted()
                } else {
                    markCurrentAnswerCardSubmitted(prepared)
                }
                renderActionResult(prepared)
            },
            onFailure = { resumeQuestionAttempt(timerQuestionId) }
        )
    }

    private fun handleProofreadAction(target: TopicTrainingActiveQuestionTarget) {
        val activeQuestion = target.questionView.question
        if (!TopicTrainingQuestionFlow.isQuestionFinished(activeQuestion)) {
            Toast.makeText(
                context,
                getString(R.string.topic_training_question_incomplete),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val collected = TopicTrainingAnswerPayloadMapper.collect(activeQuestion)
        // Proofreading only caches the answer locally with mode 2 and sends nothing to the server.
        // The timer is stashed here but neither submitted nor resumed.
        cacheLocalAnswer(target.sourceItem?.questionId.orEmpty(), collected, 2)
        val batchTimerQuestionId = resolveTimerQuestionId(target)
        val batchStashed = stashActiveQuestionTime(target)
        android.util.Log.d("StageTimer", "批改，题目用时暂存 ${batchStashed}ms，question_id=$batchTimerQuestionId")
        val prepared = TopicTrainingQuestionFlow.prepareProofread(activeQuestion)
        // After proofreading, the answer card goes back to the answering state instead of
        // submitted.
        markCurrentAnswerCardAnswering()
        renderActionResult(prepared)
    }

    private fun submitCollectedAnswer(
        target: TopicTrainingActiveQuestionTarget,
        collectedQuestion: QTQuestion,
        targetSceneType: Int,
        attemptTotalSeconds: Int = 0,
        onSuccess: () -> Unit,
        onFailure: (() -> Unit)? = null,
    ) {
        val groupSpec = buildGroupSubmitSpec(target, collectedQuestion, targetSceneType, attemptTotalSeconds)

        // A blank question type fails the same way as a missing spec. onFailure still runs, so the
        // caller can resume its timer.
        if (groupSpec == null || currentQuestionType.isBlank()) {
            Toast.makeText(
                context,
                getString(R.string.topic_training_submit_failed),
                Toast.LENGTH_SHORT
            ).show()
            onFailure?.invoke()
            return
        }

        // The trace id ties together the log lines of one submission. Two submits of the same
        // question in the same millisecond would share an id.
        val traceId = "topic-submit-${System.currentTimeMillis()}-${groupSpec.submitQuestionId}"
        Log.d(
            "TopicTrainingUpload",
            "[$traceId] submitCollectedAnswer start " +
                    "questionId=${groupSpec.submitQuestionId} " +
                    "questionType=${groupSpec.questionType} " +
                    "sceneType=$targetSceneType " +
                    "composite=${groupSpec.isComposite}"
        )

        // 本次提交涉及的全部 CollectedAnswers：复合=[noteCollected, *childCollected]
        val allCollected = if (!groupSpec.isComposite) {
            groupSpec.childQuestions.map { it.collected }
        } else {
            listOf(groupSpec.noteCollected) + groupSpec.childQuestions.map { it.collected }
        }

        // 上传前先把答案保存到文件
        allCollected.forEach { TopicTrainingAnswerPayloadMapper.saveCollectedToFile(it) }

        // distinct() makes a path shared by the note and a child upload only once.
        val localPaths = allCollected
            .flatMap { TopicTrainingAnswerPayloadMapper.findLocalHandWritingPaths(it) }
            .distinct()
        Log.d("TopicTrainingUpload", "[$traceId] localPaths=$localPaths")
        // The flag is set only after validation passes, so an early return never leaves the button
        // locked.
        isSubmittingQuestion = true
        refreshSubmitButton()
        if (localPaths.isEmpty()) {
            submitAnswerPayload(groupSpec, onSuccess, onFailure)
            return
        }
        // The upload starts at index 0 with an empty result map. A null map means some upload
        // failed, and nothing is submitted in that case.
        uploadHandwritingPaths(localPaths, traceId, 0, mutableMapOf()) { urlMap: Map<String, String>? ->
            if (urlMap == null) {
                isSubmittingQuestion = false
                refreshSubmitButton()
                Toast.makeText(
                    context,
                    getString(R.string.topic_training_handwriting_upload_failed),
                    Toast.LENGTH_SHORT
                ).show()
                onFailure?.invoke()
                return@uploadHandwritingPaths
            }
            // Every collected answer, the note included, must have its local paths swapped for
            // URLs before the payload is built from these same objects.
            allCollected.forEach { TopicTrainingAnswerPayloadMapper.replaceLocalPathsWithUrls(it, urlMap) }
            submitAnswerPayload(groupSpec, onSuccess, onFailure)
        }
    }

    private fun submitAnswerPayload(
        spec: GroupSubmitSpec,
        onSuccess: () -> Unit,
        onFailure: (() -> Unit)? = null,
    ) {
        val payloadAnswer = if (spec.isComposite) {
            TopicTrainingAnswerPayloadMapper.toUnifiedCompositeJson(
                children = spec.childQuestions.map {
                    TopicTrainingCollectedQuestionAnswer(it.questionId, it.collected)
                },
                questionSceneType = resolvePayloadScene(spec.targetSceneType),
                stuReplyJson = spec.noteCollected.stemData?.stuReply
            )
        } else {
            TopicTrainingAnswerPayloadMapper.toUnifiedSingleJson(
                collected = spec.childQuestions.first().collected,
                questionSceneType = resolvePayloadScene(spec.targetSceneType)
            )
        }
        val allImgAddress = spec.childQuestions.flatMap { it.collected.answers }
        // A client result is computed only for scene 4, which is the scene the self-check submit
        // path passes. Every other scene sends null.
        val submitAction = if (spec.targetSceneType == 4) {
            TopicTrainingAnswerPayloadMapper.resolveClientResult(allImgAddress).value
        } else {
            null
        }
        Log.d(
            "TopicTrainingUpload",
            "submitAnswerPayload start questionId=${spec.submitQuestionId} payloadLength=${payloadAnswer.length}"
        )
        this@ExerciseFragment.answerModel.submitAnswer(
            userId = userId(),
            sessionId = sessionId(),
            questionId = spec.submitQuestionId,
            request = TopicTrainingSubmitAnswerRequest(
                questionType = spec.questionType,
                allAnswer = payloadAnswer,
                stuReplyJson = spec.noteCollected.stemData?.stuReply,
                checkTypeVal = spec.checkType,
                attemptTotalSeconds = spec.attemptTotalSeconds,
                clientResult = submitAction,
            ),
            view = SubmitAnswerPayloadListener(
                fragment = this@ExerciseFragment,
                spec = spec,
                payloadAnswer = payloadAnswer,
                submitAction = submitAction,
                onSuccess = onSuccess,
                onFailure = onFailure,
            )
        )
    }

}
