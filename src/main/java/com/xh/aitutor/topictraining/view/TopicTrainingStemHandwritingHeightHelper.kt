/*
 * Keeps a question's stem view and the handwriting view inside it at least as tall as the largest
 * height seen so far, so they grow and never shrink. bind stores per-view state and registers a
 * stem-load listener and a size-change listener, and both of them call adapt. adapt posts its
 * work, reads the stored state and returns without acting if bind has not run for that view.
 */
package com.xh.aitutor.topictraining.view

import com.xh.aitutor.R
import com.xh.questiontype.QTQuestionView
import com.xh.questiontype.factor.QTHandWriteViewFactor
import com.zhitongyunle.xh_handwriting.HandWritingView
import java.util.WeakHashMap

internal object TopicTrainingStemHandwritingHeightHelper {
    /**
     * maxAppliedHeight only ever rises, because each adapt includes it in the maximum and then
     * stores the result. A view therefore never returns to a smaller target.
     */
    private data class BoundState(
        var maxAppliedHeight: Int = 0,
        var minimumHeightProvider: () -> Int,
    )

    /**
     * Weak keys let an entry go away once its question view is no longer referenced elsewhere.
     */
    private val boundQuestionViews = WeakHashMap<QTQuestionView, BoundState>()

    fun bind(
        questionView: QTQuestionView,
        // adapt never goes below the question view's own height, so the default adds no minimum
        // and keeps the stored state from holding the view that is its weak key.
        minimumHeightProvider: () -> Int = { 0 },
    ) {
        questionView.setOnStemViewLoadFinishedListener { adapt(questionView) }

        val state = boundQuestionViews[questionView]
        // Only the first bind for a view adds the layout listener, so rebinding swaps the provider
        // without stacking listeners.
        if (state == null) {
            boundQuestionViews[questionView] = BoundState(minimumHeightProvider = minimumHeightProvider)
            questionView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    adapt(questionView)
                }
            }
        } else {
            state.minimumHeightProvider = minimumHeightProvider
        }

        adapt(questionView)
    }

    private fun adapt(questionView: QTQuestionView) {
        // Posting defers the work until queued layout has run, so the height values read below are
        // measured ones.
        questionView.post {
            val state = boundQuestionViews[questionView] ?: return@post
            // If reading the stem view throws, the work is skipped for this pass.
            val stemView = runCatching { questionView.qtStemView }.getOrNull() ?: return@post
            val handWritingView = stemView.findViewById<HandWritingView>(R.id.qt_stem_hw) ?: return@post
            val minimumHeight = state.minimumHeightProvider()
                .coerceAtLeast(questionView.height)
                .coerceAtLeast(0)
            // MATCH_PARENT and WRAP_CONTENT are negative, so takeIf turns them into 0 and only
            // fixed pixel heights count.
            val currentStemHeight = stemView.layoutParams?.height?.takeIf { it > 0 } ?: 0
            val currentHandWritingHeight = handWritingView.layoutParams?.height?.takeIf { it > 0 } ?: 0
            // For example, minimum 800, stem 600, stem params wrap (0), handwriting 500 with
            // params 500 and a stored 700 give a target of 800.
            val targetHeight = maxOf(
                minimumHeight,
                stemView.height,
                currentStemHeight,
                handWritingView.height,
                currentHandWritingHeight,
                state.maxAppliedHeight,
            )
            // A target of 0 means nothing has been measured yet, and the stored maximum is left as
            // it is.
            if (targetHeight <= 0) return@post

            state.maxAppliedHeight = targetHeight
            if (stemView.height < targetHeight || currentStemHeight < targetHeight) {
                stemView.layoutParams = stemView.layoutParams.apply { height = targetHeight }
                stemView.minimumHeight = targetHeight
            }
            // The handwriting view is resized only when its measured height or its fixed height is
            // below the target.
            if (handWritingView.height >= targetHeight && currentHandWritingHeight >= targetHeight) return@post

            QTHandWriteViewFactor.resetHandWritingHeight(handWritingView, targetHeight)
        }
    }
}
