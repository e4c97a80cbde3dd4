package com.xh.aitutor.topictraining.ui

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.xh.aitutor.R
import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.TopicQuestionGroups
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionAction
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionFlow
import com.xh.aitutor.topictraining.model.VariantAnswerCardItem
import com.xh.aitutor.topictraining.model.VariantAnswerCardResolver
import com.xh.aitutor.topictraining.model.VariantAnswerCardStatus
import com.xh.common.base1.BaseFragment
import com.xh.questiontype.bean.QTQuestion

class ExerciseFragment : BaseFragment(), IExerciseView {

    private var _binding: FragmentExerciseBinding? = null
    private var pendingCompositeChildIndex: Int? = null
    private var currentVariantIndex = 0
    private var currentAnswerCardIndex = 0
    private var variantAnswerCardItems: MutableList<VariantAnswerCardItem> = mutableListOf()
    internal var isSubmittingQuestion = false

    private fun ensureVariantAnswerCardItems(groups: TopicQuestionGroups) {
        val cardItems = VariantAnswerCardResolver.flattenVariantQuestions(
            groups.variants.map { applyLocalCache(it) }
        )
        // Rebuilds only when the ordered question ids differ, so re-rendering the same groups
        // keeps each card's visited, trace and submitted state.
        if (variantAnswerCardItems.size != cardItems.size ||
            variantAnswerCardItems.map { it.questionId } != cardItems.map { it.questionId }
        ) {
            variantAnswerCardItems = cardItems.toMutableList()
        }
    }

    /**
     * Returns -1 when the variant has no card. With cards [(v0,"a"), (v1,"b"), (v1,"c")]: variant
     * 1 and id "c" gives 2, id "x" or blank gives 1, and variant 2 gives -1.
     */
    private fun findAnswerCardIndex(
        variantIndex: Int,
        questionId: String?,
        compositeChildIndex: Int?
    ): Int {
        // A composite question maps to the first card of its variant.
        if (compositeChildIndex != null) {
            return variantAnswerCardItems.indexOfFirst { it.variantIndex == variantIndex }
        }
        // Falls back to the variant's first card when the question id is blank or not found.
        return questionId?.takeIf { it.isNotBlank() }?.let { targetQuestionId ->
            variantAnswerCardItems.indexOfFirst {
                it.variantIndex == variantIndex && it.questionId == targetQuestionId
            }.takeIf { it >= 0 }
        } ?: variantAnswerCardItems.indexOfFirst { it.variantIndex == variantIndex }
    }

    private fun markCurrentAnswerCardVisited() {
        val currentTarget = getBinding().topicTrainingQuestionView.getActiveQuestionTarget()
        val compositeChildIndex = getBinding().topicTrainingQuestionView
            .currentCompositeChildIndex
            .takeIf { it >= 0 }
        val index = findAnswerCardIndex(
            variantIndex = currentVariantIndex,
            questionId = currentTarget?.sourceItem?.questionId,
            compositeChildIndex = compositeChildIndex
        )
        // No card for this variant: currentAnswerCardIndex keeps its previous value and nothing is
        // marked.
        if (index < 0) return
        currentAnswerCardIndex = index
        variantAnswerCardItems[index] = VariantAnswerCardResolver.syncOnEnter(
            item = variantAnswerCardItems[index],
            question = currentTarget?.question
        )
        renderVariantAnswerCard()
    }

    private fun settleCurrentAnswerCardItem() {
        // Caching runs before the bounds check, so rendered answers are kept even when there is no
        // current card.
        cacheRenderedQuestionGroupLocally()
        if (currentAnswerCardIndex !in variantAnswerCardItems.indices) {
            return
        }

        if (getBinding().topicTrainingQuestionView.isCurrentCompositeQuestion()) {
            val hasDirtyChild = getBinding().topicTrainingQuestionView
                .getRenderedQuestionTargets()
                .drop(1)
                .any { VariantAnswerCardResolver.hasAnyTrace(it.first) }
            variantAnswerCardItems[currentAnswerCardIndex] =
                VariantAnswerCardResolver.settleOnLeave(
                    variantAnswerCardItems[currentAnswerCardIndex],
                    hasTrace = hasDirtyChild
                )
            renderVariantAnswerCard()
            return
        }

        val question = getBinding().topicTrainingQuestionView.getActiveQuestionTarget()?.question
        variantAnswerCardItems[currentAnswerCardIndex] =
            VariantAnswerCardResolver.settleOnLeave(
                variantAnswerCardItems[currentAnswerCardIndex],
                hasTrace = VariantAnswerCardResolver.hasAnyTrace(question)
            )
        renderVariantAnswerCard()
    }

    private fun markCurrentAnswerCardSubmitted(question: QTQuestion) {
        // Derives the card status from the submitted question's result, then applies it to the
        // current card.
        markCurrentAnswerCardSubmitted(VariantAnswerCardResolver.resolveSubmittedStatus(question))
    }

    private fun markCurrentAnswerCardSubmitted(status: VariantAnswerCardStatus) {
        if (currentAnswerCardIndex !in variantAnswerCardItems.indices) {
            return
        }
        variantAnswerCardItems[currentAnswerCardIndex] =
            VariantAnswerCardResolver.markSubmitted(
                item = variantAnswerCardItems[currentAnswerCardIndex],
                status = status
            )
        renderVariantAnswerCard()
    }

    private fun markCurrentAnswerCardAnswering() {
        if (currentAnswerCardIndex !in variantAnswerCardItems.indices) {
            return
        }
        val currentItem = variantAnswerCardItems[currentAnswerCardIndex]
        // Set directly, not through the resolver: an answering card always counts as having a
        // trace.
        variantAnswerCardItems[currentAnswerCardIndex] = currentItem.copy(
            status = VariantAnswerCardStatus.ANSWERING,
            hasTrace = true
        )
        renderVariantAnswerCard()
    }

    private fun clearCurrentAnswerCardSubmitted() {
        if (currentAnswerCardIndex !in variantAnswerCardItems.indices) {
            return
        }
        variantAnswerCardItems[currentAnswerCardIndex] =
            VariantAnswerCardResolver.clearSubmitted(
                variantAnswerCardItems[currentAnswerCardIndex]
            )
        renderVariantAnswerCard()
    }

    private fun renderVariantAnswerCard() {
        // Reads _binding directly, so a call made while no binding is set returns instead of
        // failing.
        val binding = _binding ?: return
        binding.layoutVariantAnswerCard.removeAllViews()
        // Hidden cards are dropped, but each shown card keeps its index in the full list. Click
        // targets and the current-card test rely on that index.
        variantAnswerCardItems
            .mapIndexedNotNull { index, item ->
                val shouldDisplay = VariantAnswerCardResolver.shouldDisplayStatus(
                    item = item,
                    isCurrent = index == currentAnswerCardIndex
                )
                if (shouldDisplay) {
                    index to item
                } else {
                    null
                }
            }
            .forEach { (index, item) ->
                binding.layoutVariantAnswerCard.addView(createAnswerCardView(item, index))
            }
    }

    private fun createAnswerCardView(item: VariantAnswerCardItem, index: Int): View {
        val context = getBinding().root.context
        val size = resources.getDimensionPixelSize(R.dimen.dp_36)
        val iconSize = resources.getDimensionPixelSize(R.dimen.dp_32)
        val spacing = resources.getDimensionPixelSize(R.dimen.dp_8)
        // displayStatus may differ from item.status for the current card, so icon and colour
        // follow displayStatus.
        val isCurrent = index == currentAnswerCardIndex
        val displayStatus = VariantAnswerCardResolver.displayStatus(item, isCurrent)
        return FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                rightMargin = spacing
            }
            foreground = ContextCompat.getDrawable(
                context,
                R.drawable.bg_variant_answer_card_unselected
            )
            background = ContextCompat.getDrawable(
                context,
                if (isCurrent) {
                    // Only the background changes with selection; the foreground drawable is the
                    // same for every card.
                    R.drawable.bg_variant_answer_card_selected
                } else {
                    R.drawable.bg_variant_answer_card_unselected
                }
            )
            contentDescription = getString(
                R.string.topic_training_variant_answer_card_item,
                item.displayIndex,
                labelForAnswerCardStatus(item.status)
            )
            setOnClickListener {
                navigateToAnswerCardItem(index)
            }
            addView(ImageView(context).apply {
                val shouldDisplayStatus =
                    VariantAnswerCardResolver.shouldDisplayStatus(item, isCurrent)
                layoutParams = FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER)
                visibility = if (shouldDisplayStatus) View.VISIBLE else View.INVISIBLE
                setImageResource(
                    if (shouldDisplayStatus) {
                        iconForAnswerCardStatus(displayStatus)
                    } else {
                        R.mipmap.ic_unkonwn
                    }
                )
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(colorForAnswerCardStatus(displayStatus))
                }
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            })
        }
    }

    /**
     * UNVISITED and SKIPPED share one icon and, with ANSWERING, one colour, so only the label
     * tells them apart.
     */
    private fun iconForAnswerCardStatus(status: VariantAnswerCardStatus): Int {
        return when (status) {
            VariantAnswerCardStatus.UNVISITED -> R.mipmap.ic_unkonwn
            VariantAnswerCardStatus.SKIPPED -> R.mipmap.ic_unkonwn
            VariantAnswerCardStatus.ANSWERING -> R.mipmap.ic_write
            VariantAnswerCardStatus.CORRECT -> R.mipmap.ic_correct
            VariantAnswerCardStatus.WRONG -> R.mipmap.ic_wrong
            VariantAnswerCardStatus.PARTIAL_CORRECT -> R.mipmap.ic_send_ready
        }
    }

    private fun colorForAnswerCardStatus(status: VariantAnswerCardStatus): Int {
        val colorRes = when (status) {
            VariantAnswerCardStatus.UNVISITED -> R.color.color_8b95a1
            VariantAnswerCardStatus.SKIPPED -> R.color.color_8b95a1
            VariantAnswerCardStatus.ANSWERING -> R.color.color_8b95a1
            VariantAnswerCardStatus.CORRECT -> R.color.color_00bc7d
            VariantAnswerCardStatus.WRONG -> R.color.color_f87116
            VariantAnswerCardStatus.PARTIAL_CORRECT -> R.color.color_fa9d00
        }
        return ContextCompat.getColor(getBinding().root.context, colorRes)
    }

    private fun labelForAnswerCardStatus(status: VariantAnswerCardStatus): String {
        return when (status) {
            VariantAnswerCardStatus.UNVISITED -> getString(R.string.topic_training_variant_answer_card_unvisited)
            VariantAnswerCardStatus.SKIPPED -> getString(R.string.topic_training_variant_answer_card_skipped)
            VariantAnswerCardStatus.ANSWERING -> getString(R.string.topic_training_variant_answer_card_answering)
            VariantAnswerCardStatus.CORRECT -> getString(R.string.topic_training_variant_answer_card_correct)
            VariantAnswerCardStatus.WRONG -> getString(R.string.topic_training_variant_answer_card_wrong)
            VariantAnswerCardStatus.PARTIAL_CORRECT -> getString(R.string.topic_training_variant_answer_card_partial_correct)
        }
    }

    private fun navigateToAnswerCardItem(index: Int) {
        val item = variantAnswerCardItems.getOrNull(index) ?: return
        // Must run before currentVariantIndex changes, because settling reads the question that is
        // still shown.
        settleCurrentAnswerCardItem()
        currentVariantIndex = item.variantIndex
        // Set to -1 so that no settle, submit or answering update lands on the old card. Those
        // calls no-op until markCurrentAnswerCardVisited resolves the new index.
        currentAnswerCardIndex = -1
        pendingCompositeChildIndex = item.compositeChildIndex
        renderQuestionStage(LearningStage.VARIANT)
    }

    internal fun refreshSubmitButton() {
        // The button is hidden outside the question stage and when there is no active target or it
        // lacks a source item.
        if (getBinding().layoutQuestionStage.visibility != View.VISIBLE) {
            getBinding().tvSubmit.visibility = View.GONE
            return
        }
        val target = getBinding().topicTrainingQuestionView.getActiveQuestionTarget()
        if (target == null || target.sourceItem == null) {
            getBinding().tvSubmit.visibility = View.GONE
            return
        }
        // Disabled and dimmed to half opacity while a submission is in flight. This is applied
        // before the action decides visibility.
        getBinding().tvSubmit.isEnabled = !isSubmittingQuestion
        getBinding().tvSubmit.alpha = if (isSubmittingQuestion) 0.5f else 1f
        // The action depends on both the scene type and the question's system type. HIDE removes
        // the button even while enabled.
        when (
            TopicTrainingQuestionFlow.actionFor(
                sceneType = target.question.sceneType,
                systemType = TopicTrainingQuestionFlow.questionSystemType(target.question)
            )
        ) {
            TopicTrainingQuestionAction.SUBMIT -> {
                getBinding().tvSubmit.visibility = View.VISIBLE
                applySubmitButtonPrimaryStyle()
                getBinding().tvSubmit.text = getString(R.string.topic_training_stage_submit)
            }

            TopicTrainingQuestionAction.PROOFREAD -> {
                getBinding().tvSubmit.visibility = View.VISIBLE
                applySubmitButtonPrimaryStyle()
                getBinding().tvSubmit.text = getString(R.string.topic_training_stage_proofread)
            }

            TopicTrainingQuestionAction.REDO -> {
                getBinding().tvSubmit.visibility = View.VISIBLE
                // REDO uses the toolbar style; SUBMIT and PROOFREAD use the primary style.
                applySubmitButtonToolbarStyle()
                getBinding().tvSubmit.text = getString(R.string.topic_training_stage_redo)
            }

            TopicTrainingQuestionAction.HIDE -> {
                getBinding().tvSubmit.visibility = View.GONE
            }
        }
    }

}
