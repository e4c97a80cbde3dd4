/*
 * Reports study time for a training session over HTTP, using paths built from the user and session
 * ids. reportOverviewTime PATCHes the overview-time endpoint and passes success or failure to an
 * optional callback. reportQuestionLearningTime POSTs to a per-question timer with the question
 * type and only logs the result. Both send the same request code string. The seconds are wrapped
 * in small private data classes whose property names are snake_case, such as time_delta.
 */
package com.xh.aitutor.topictraining.model

import android.util.Log
import com.xh.android.bean.RequestFailBean
import com.xh.common.networkapi.BaseBrushApiImpl
import com.xh.common.networkapi.listener.AbstractOnApiListener

/**
 * 自主刷题计时相关请求模型
 * - 概要耗时上报（PATCH）
 * - 题目学习时长上报（POST）
 */
class TopicTrainingTimerModel : BaseBrushApiImpl() {

    companion object { private const val TAG = "TopicTrainingTimerModel" }

    /**
     * Body for the overview PATCH; time_delta holds seconds.
     */
    private data class TimeDeltaRequest(val time_delta: Int)

    private data class QuestionTimeDeltaRequest(
        val time_delta: Int,
        val question_type: String
    )

    /**
     * 自主刷题概要耗时上报（PATCH）
     * @param timeDeltaSeconds 本段累计秒数（务必 >0）
     */
    fun reportOverviewTime(userId: String, sessionId: Int, timeDeltaSeconds: Int, onLoaded: ((success: Boolean) -> Unit)?) {
        /**
         * Unlike reportQuestionLearningTime, nothing is checked here, so the caller must keep
         * timeDeltaSeconds above 0.
         */
        patchRequest(
            "DA301011",
            "/api/v1/users/$userId/sessions/$sessionId/overview-time",
            TimeDeltaRequest(timeDeltaSeconds),
            object : AbstractOnApiListener<Any>() {
                override fun onSuccess(data: Any?) {
                    // The callback runs before the log line. With a null onLoaded, nobody is
                    // notified but the log is still written.
                    onLoaded?.invoke(true)
                    Log.d(TAG, "概要耗时上报成功：${timeDeltaSeconds}s")
                }

                override fun onError(bean: RequestFailBean?) {
                    onLoaded?.invoke(false)
                    Log.e(TAG, "概要耗时上报失败：${bean?.tipInfo}")
                }
            }
        )
    }

    /**
     * 学习中题目学习时长上报（POST）
     * @param timeDeltaSeconds 本段累计秒数（务必 >0）
     * @param questionType 当前题目库类型
     */
    fun reportQuestionLearningTime(
        userId: String,
        sessionId: Int,
        questionId: String,
        questionType: String,
        timeDeltaSeconds: Int
    ) {
        // Blank ids or types and non-positive deltas return silently, with no request and no log.
        // For example, timeDeltaSeconds of 0 sends nothing.
        if (questionId.isBlank() || questionType.isBlank() || timeDeltaSeconds <= 0) return

        postRequest(
            "DA301011",
            "/api/v1/users/$userId/sessions/$sessionId/questions/$questionId/timer",
            QuestionTimeDeltaRequest(timeDeltaSeconds, questionType),
            object : AbstractOnApiListener<Any>() {
                // There is no callback, so the caller cannot learn the outcome; only the log
                // records it.
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "题目学习时长上报成功：questionId=$questionId ${timeDeltaSeconds}s")
                }

                override fun onError(bean: RequestFailBean?) {
                    Log.e(TAG, "题目学习时长上报失败：questionId=$questionId ${bean?.tipInfo}")
                }
            }
        )
    }
}
