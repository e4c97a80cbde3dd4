package com.xh.aitutor.topictraining.ui

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.xh.aitutor.R
import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.model.AnswerSummaryResponse
import com.xh.aitutor.topictraining.model.CollectedAnswers
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.StageTimer
import com.xh.aitutor.topictraining.model.TopicDetailItemResponse
import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.aitutor.topictraining.model.TopicStage
import com.xh.aitutor.topictraining.model.TopicTrainingAnswerPayloadMapper
import com.xh.aitutor.topictraining.model.TopicTrainingClientResult
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionAction
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionFlow
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionMapper
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionType
import com.xh.aitutor.topictraining.model.VariantAnswerCardStatus
import com.xh.aitutor.topictraining.view.TopicTrainingActiveQuestionTarget
import com.xh.common.base1.BaseFragment
import com.xh.common.manager.ResourceUploadManager
import com.xh.questiontype.bean.QTQuestion

class ExerciseFragment : BaseFragment(), IExerciseView {

    private var _binding: FragmentExerciseBinding? = null
    private var currentTopicDetail: TopicDetailItemResponse? = null
    private var currentVariantIndex: Int = 0
    private var isSubmittingQuestion = false
    private var pendingCompositeChildIndex: Int? = null
    private var currentAnswerCardIndex: Int = 0

    private var currentStage: LearningStage = LearningStage.OVERVIEW
    private var currentQuestionType: String? = null
    private val localAnswerCache = mutableMapOf<String, AnswerSummaryResponse>()
    private val questionTimer = StageTimer()
    private val questionAttemptTimeMs = mutableMapOf<String, Long>()

    private fun buildGroupSubmitSpec(
        target: TopicTrainingActiveQuestionTarget,
        activeQuestion: QTQuestion,
        targetSceneType: Int,
        attemptTotalSeconds: Int,
    ): GroupSubmitSpec? {
        val renderedTargets = binding.topicTrainingQuestionView.renderedQuestionTargets
        if (renderedTargets.isEmpty()) return null
        val targetQuestionId = target.sourceItem?.questionId.orEmpty()
        if (targetQuestionId.isBlank()) return null

        // A non-composite question is submitted under its own id as its only child.
        if (!target.isCompositeChild) {
            val collected = TopicTrainingAnswerPayloadMapper.collect(activeQuestion)
            return GroupSubmitSpec(
                submitQuestionId = targetQuestionId,
                questionType = currentQuestionType,
                checkType = target.sourceItem?.checkType ?: 0,
                attemptTotalSeconds = attemptTotalSeconds,
                childQuestions = listOf(GroupSubmitQuestion(targetQuestionId, collected)),
                noteCollected = collected,
                sceneType = targetSceneType,
                isComposite = false,
            )
        }

        // The first rendered target is the composite parent; every entry after it is a child,
        // which is why children come from drop(1).
        val parentQuestionId = renderedTargets.firstOrNull()
            ?.second
            ?.questionId
            .orEmpty()
        if (parentQuestionId.isBlank()) return null

        val children = renderedTargets.drop(1).mapNotNull { pair ->
            val childId = pair.second?.questionId.orEmpty()
            if (childId.isBlank()) return@mapNotNull null
            // The target child uses activeQuestion rather than its rendered entry, so its answers
            // come from the live question being submitted.
            val question = if (childId == targetQuestionId) activeQuestion else pair.first
            GroupSubmitQuestion(childId, TopicTrainingAnswerPayloadMapper.collect(question))
        }
        // Any child with a blank id aborts the whole group, so a composite is never submitted with
        // only some of its children.
        if (children.size != renderedTargets.size - 1) return null
        if (children.isEmpty()) return null

        return GroupSubmitSpec(
            submitQuestionId = parentQuestionId,
            questionType = currentQuestionType,
            checkType = renderedTargets.firstOrNull()?.second?.checkType ?: target.sourceItem?.checkType ?: 0,
            attemptTotalSeconds = attemptTotalSeconds,
            childQuestions = children,
            noteCollected = TopicTrainingAnswerPayloadMapper.collect(renderedTargets.first().first),
            sceneType = targetSceneType,
            isComposite = true,
        )
    }

    private fun isCompositeGroupReadyForSubmit(): Boolean {
        val renderedQuestions = binding.topicTrainingQuestionView.renderedQuestionTargets
            .drop(1)
            .map { it.first }
        // If nothing follows the parent, the group is not ready.
        if (renderedQuestions.isEmpty()) return false
        // Scene type 1 must map to SUBMIT and be finished, type 2 needs its self-check complete,
        // type 4 is always ready, and any other type blocks submission.
        return renderedQuestions.all { question ->
            when (question.sceneType) {
                1 -> {
                    TopicTrainingQuestionFlow.actionFor(
                        question.sceneType,
                        TopicTrainingQuestionFlow.questionSystemType(question),
                    ) == TopicTrainingQuestionAction.SUBMIT &&
                        TopicTrainingQuestionFlow.isQuestionFinished(question)
                }
                2 -> {
                    TopicTrainingQuestionFlow.isSelfCheckComplete(question)
                }
                4 -> true
                else -> false
            }
        }
    }

    private fun resolveCurrentCompositeCardStatus(): VariantAnswerCardStatus {
        val rendered = binding.topicTrainingQuestionView.renderedQuestionTargets.drop(1)
        val collected = rendered
            .flatMap { TopicTrainingAnswerPayloadMapper.collect(it.first).answers }
        // The answers of all children are pooled, so the card is CORRECT only when the combined
        // result is CORRECT; any other result counts as WRONG.
        return if (TopicTrainingAnswerPayloadMapper.resolveClientResult(collected) ==
            TopicTrainingClientResult.CORRECT
        ) {
            VariantAnswerCardStatus.CORRECT
        } else {
            VariantAnswerCardStatus.WRONG
        }
    }

    private fun cacheLocalAnswer(
        questionId: String,
        collected: CollectedAnswers,
        sceneType: Int,
    ) {
        if (questionId.isBlank()) return
        val payloadJson = TopicTrainingAnswerPayloadMapper.toUnifiedSingleJson(
            collected,
            sceneType,
        )
        val cached = localAnswerCache[questionId] ?: AnswerSummaryResponse()
        // copy is called with positional arguments, so reordering the fields of
        // AnswerSummaryResponse would silently change what is stored. Fields 1, 4 and 6 are kept,
        // 2 and 3 are replaced, and 5 is cleared.
        localAnswerCache[questionId] =
            cached.copy(
                cached.component1(),
                payloadJson,
                collected.stemData?.stuReply,
                cached.component4(),
                null,
                cached.component6(),
            )
    }

    private fun cacheSubmittedGroup(
        spec: GroupSubmitSpec,
        payloadJson: String,
        clientResult: String,
    ) {
        // A composite is cached under the parent id and under every child id, all with the same
        // payload and result.
        val targetIds = if (spec.isComposite) {
            listOf(spec.submitQuestionId) + spec.childQuestions.map { it.questionId }
        } else {
            listOf(spec.submitQuestionId)
        }
        targetIds.forEach { questionId ->
            val cached = localAnswerCache[questionId] ?: AnswerSummaryResponse()
            localAnswerCache[questionId] =
                cached.copy(
                    cached.component1(),
                    payloadJson,
                    if (questionId == spec.submitQuestionId) {
                        // Only the submitted id keeps the stem reply; every other cached id gets
                        // null.
                        spec.noteCollected.stemData?.stuReply
                    } else {
                        null
                    },
                    clientResult,
                    null,
                    spec.attemptTotalSeconds,
                )
        }
    }

    private fun uploadHandwritingPaths(
        paths: List<String>,
        traceId: String,
        index: Int,
        uploaded: Map<String, String>,
        onComplete: (Map<String, String>) -> Unit,
    ) {
        // With an empty path list, onComplete runs at once with the map passed in.
        if (index >= paths.size) {
            onComplete(uploaded)
            return
        }
        val path = paths[index]
        Log.d(
            "TopicTrainingUpload",
            "[$traceId] upload start path=$path",
        )
        ResourceUploadManager().httpUpload(
            path,
            object : ResourceUploadManager.ResourceUploadListener {
                override fun onSuccess(value: String?) {
                    val uploadResult = value.orEmpty()
                    if (uploadResult.isBlank()) {
                        Log.e(
                            "TopicTrainingUpload",
                            "[$traceId] upload success but resolve path failed, raw=$uploadResult path=$path",
                        )
                        return
                    }
                    Log.d(
                        "TopicTrainingUpload",
                        "[$traceId] upload success localPath=$path accessPath=$uploadResult",
                    )
                    val nextUploaded = uploaded.toMutableMap()
                    nextUploaded[path] = uploadResult
                    // Uploads run one at a time by recursion, and each step copies the map so
                    // earlier maps stay unchanged. onComplete runs only after every path succeeds;
                    // a blank result or a failure ends the chain without calling it.
                    uploadHandwritingPaths(paths, traceId, index + 1, nextUploaded, onComplete)
                }

                override fun onFailure(value: String?, value2: String?, value3: String?) {
                    Log.e(
                        "TopicTrainingUpload",
                        "[$traceId] upload failed path=$path code=$value message=$value2 xml=$value3",
                    )
                }

                override fun onProgress(value: Int) = Unit
            },
        )
    }

    @Suppress("DEPRECATION")
    override fun showQtQuestions(questions: List<QTQuestion>, sourceItems: List<TopicQuestionItemResponse>) {
        // The question type is updated before the binding check, so it changes even when the view
        // is gone.
        currentQuestionType = TopicTrainingQuestionType.fromStage(currentStage)
        val binding = _binding ?: return
        // With no questions, the placeholder is shown and the running timer is discarded instead
        // of being recorded.
        if (questions.isEmpty()) {
            binding.topicTrainingQuestionView.visibility = View.GONE
            binding.tvQuestionPlaceholder.visibility = View.VISIBLE
            binding.tvQuestionPlaceholder.text = getString(R.string.topic_training_stage_component_placeholder)
            questionTimer.discard()
            refreshSubmitButton()
            return
        }
        try {
            binding.topicTrainingQuestionView.bindMixedLayout(requireActivity(), binding.layoutQuestionContainer)
            binding.topicTrainingQuestionView.showQuestions(questions, sourceItems)
            val pendingIndex = pendingCompositeChildIndex
            // The pending child index is applied after showQuestions and then cleared, so it takes
            // effect only once.
            if (pendingIndex != null) {
                @Suppress("DEPRECATION")
                binding.topicTrainingQuestionView.setCompositeChildIndex(pendingIndex)
                pendingCompositeChildIndex = null
            }
            if (currentStage == LearningStage.VARIANT) {
                markCurrentAnswerCardVisited()
            }
            refreshSubmitButton()
        } catch (_: Throwable) {
            binding.topicTrainingQuestionView.visibility = View.GONE
            binding.tvQuestionPlaceholder.visibility = View.VISIBLE
            binding.tvQuestionPlaceholder.text = getString(R.string.topic_training_stage_component_placeholder)
            questionTimer.discard()
            refreshSubmitButton()
        }
    }

    private fun handleRedoAction(target: TopicTrainingActiveQuestionTarget) {
        val questionId = target.sourceItem?.questionId.orEmpty()
        if (questionId.isBlank()) return
        val timerQuestionId = resolveTimerQuestionId(target)

        // The button is refreshed while the flag is set, then the flag is cleared so later
        // refreshes, such as the one in renderActionResult, see it false.
        isSubmittingQuestion = true
        refreshSubmitButton()
        isSubmittingQuestion = false

        localAnswerCache.remove(questionId)
        (activity as? TopicTrainingActivity)?.selectedTopic?.isReportGenerated = false

        when (currentStage) {
            LearningStage.EXAMPLE -> (activity as? TopicTrainingActivity)?.setCurStep(TopicStage.EXAMPLE.type)
            LearningStage.VARIANT -> (activity as? TopicTrainingActivity)?.setCurStep(TopicStage.VARIANT.type)
            else -> { /* no-op */ }
        }

        clearCurrentAnswerCardSubmitted()
        questionTimer.discard()
        // The time is set to zero rather than removed, so the redo starts counting from nothing.
        questionAttemptTimeMs[timerQuestionId] = 0L
        Log.d("StageTimer", "重做，重置计时")

        // sourceItem cannot be null here because a null sourceItem gives a blank questionId and
        // returns early. Clearing answerSummary makes the question render without its previous
        // answer.
        val redoSource = checkNotNull(target.sourceItem).copy(answerSummary = null)

        val data = TopicTrainingQuestionMapper.toQtQuestion(redoSource)
        renderActionResult(data)
    }

    private fun renderActionResult(question: QTQuestion) {
        try {
            binding.topicTrainingQuestionView.renderActiveQuestion(question)
            binding.topicTrainingQuestionView.visibility = View.VISIBLE
            binding.tvQuestionPlaceholder.visibility = View.GONE
            refreshSubmitButton()
        } catch (_: Throwable) {
            binding.topicTrainingQuestionView.visibility = View.GONE
            binding.tvQuestionPlaceholder.visibility = View.VISIBLE
            binding.tvQuestionPlaceholder.text =
                getString(R.string.topic_training_stage_component_placeholder)
            refreshSubmitButton()
        }
    }

    private fun navigateVariant(delta: Int) {
        val variantCount = TopicTrainingQuestionMapper
            .splitQuestions(currentTopicDetail?.questions)
            .variants
            .size
            .coerceAtLeast(1)
        // With 3 variants, index 2 and delta +1, the result stays 2 and the call returns.
        // coerceAtLeast(1) keeps the range at 0..0 when there are no variants.
        val nextIndex = (currentVariantIndex + delta).coerceIn(0, variantCount - 1)
        if (nextIndex == currentVariantIndex) return
        // Time and the answer card are settled before the index changes, because both act on the
        // variant being left.
        stashActiveQuestionTime()
        settleCurrentAnswerCardItem()
        currentVariantIndex = nextIndex
        currentAnswerCardIndex = -1
        pendingCompositeChildIndex = null
        renderQuestionStage(LearningStage.VARIANT)
    }

    private fun updateTabStyles(stage: LearningStage) {
        applyTabStyle(binding.tabOverview, stage == LearningStage.OVERVIEW)
        applyTabStyle(binding.tabExample, stage == LearningStage.EXAMPLE)
        applyTabStyle(binding.tabVariant, stage == LearningStage.VARIANT)
        // The report tab is never shown as selected here.
        applyTabStyle(binding.tabReport, false)
    }

    private fun applyTabStyle(tab: TextView, selected: Boolean) {
        tab.setTextColor(ContextCompat.getColor(tab.context, if (selected) android.R.color.white else R.color.color_4a4d52))
        tab.setBackgroundResource(if (selected) R.drawable.bg_stage_tab_selected else R.drawable.bg_stage_tab_normal)
    }

    private fun buildOverviewHtml(): String = injectSelectionScript(currentTopicDetail?.catalogDetail.orEmpty())

}
