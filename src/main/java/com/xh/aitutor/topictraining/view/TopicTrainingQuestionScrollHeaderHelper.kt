/*
 * Sets compact scroll-header limits on a question view by posting the work to the view's queue. If
 * the conversion or either setter fails, the error is logged instead of thrown.
 */
package com.xh.aitutor.topictraining.view

import android.content.Context
import android.util.Log
import android.util.TypedValue
import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.questiontype.QTQuestionView

/**
 * 统一收口 QTQuestionView 的滚动头部热区配置。
 */
object TopicTrainingQuestionScrollHeaderHelper {

    /**
     * 32 dp becomes 64 px at density 2.0, or 48 px at 1.5.
     */
    private const val COMPACT_LIMIT_HEIGHT_DP = 32f
    private const val LIMIT_MARGIN_BOTTOM_DP = 0f
    private const val QT_SCROLL_HEADER_FIELD_NAME = "mQTScrollHeader"

    init {
        AppMethodBeat.i(1460)
        AppMethodBeat.o(1460)
    }

    fun applyCompactLimit(questionView: QTQuestionView) {
        AppMethodBeat.i(1455)
        // Posted, so the setters run later on the UI thread and applyCompactLimit returns before
        // they take effect.
        questionView.post {
            AppMethodBeat.i(1459)
            // Any exception from the conversion or either setter is logged as a warning and
            // swallowed.
            runCatching {
                val limitHeight = dpToPx(questionView.context, COMPACT_LIMIT_HEIGHT_DP)
                val limitMarginBottom = dpToPx(questionView.context, LIMIT_MARGIN_BOTTOM_DP)
                questionView.setScrollHeaderLimitHeight(limitHeight)
                questionView.setScrollHeaderLimitMarginBottom(limitMarginBottom)
            }.onFailure { error ->
                Log.w("TopicTrainingQuestion", "apply compact scroll header limit failed", error)
            }
            AppMethodBeat.o(1459)
        }
        AppMethodBeat.o(1455)
    }

    private fun dpToPx(context: Context, dp: Float): Int {
        AppMethodBeat.i(1456)
        // toInt truncates toward zero, so fractional pixels are dropped, and 0 dp always yields 0.
        val pxValue = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
        AppMethodBeat.o(1456)
        return pxValue
    }
}
