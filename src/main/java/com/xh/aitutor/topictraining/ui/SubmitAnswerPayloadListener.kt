/*
 * Receives the result of one answer submission from submitAnswerPayload. Both paths first clear
 * the fragment's submitting flag and refresh the button. On success it writes the submitted
 * payload into the local cache before calling successCallback; on error it shows a message and
 * runs the optional failure callback.
 */
package com.xh.aitutor.topictraining.ui

import android.util.Log
import android.widget.Toast

import com.xh.aitutor.R
import com.xh.android.bean.RequestFailBean
import com.xh.common.networkapi.listener.AbstractOnApiListener

internal class SubmitAnswerPayloadListener(
    private val spec: GroupSubmitSpec,
    private val fragment: ExerciseFragment,
    private val payloadJson: String,
    private val clientResult: String?,
    private val successCallback: () -> Unit,
    private val failureCallback: (() -> Unit)?,
) : AbstractOnApiListener<Any>() {
    override fun onSuccess(data: Any?) {
        Log.d("TopicTrainingUpload", "submitAnswerPayload success questionId=${spec.submitQuestionId}")
        fragment.isSubmittingQuestion = false
        fragment.refreshSubmitButton()
        fragment.cacheSubmittedGroup(spec, payloadJson, clientResult)
        // Only scene-4 submissions count as a new question record and show the toast; draft saves
        // pass their own scene and stay silent.
        if (spec.targetSceneType == 4) {
            fragment.hasNewQuestionRecordSinceTopicEntry = true
            Toast.makeText(fragment.context, "提交成功", Toast.LENGTH_SHORT).show()
        }
        successCallback()
    }

    override fun onError(bean: RequestFailBean?) {
        Log.e(
            "TopicTrainingUpload",
            "submitAnswerPayload error questionId=${spec.submitQuestionId} code=${bean?.errorCode} tip=${bean?.tipInfo} custom=${bean?.customMsg}",
        )
        fragment.isSubmittingQuestion = false
        fragment.refreshSubmitButton()
        // customMsg takes priority over tipInfo; the string resource is used only when both are
        // null.
        val message = bean?.customMsg ?: bean?.tipInfo ?: fragment.getString(R.string.topic_training_submit_failed)
        Toast.makeText(fragment.context, message, Toast.LENGTH_SHORT).show()
        // The failure callback is optional, while the success callback is always given.
        failureCallback?.invoke()
    }
}
