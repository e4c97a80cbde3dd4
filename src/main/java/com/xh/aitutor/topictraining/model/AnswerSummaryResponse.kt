/*
 * Summarises one answer attempt; Gson reads each field from its snake_case key or, failing that,
 * its camelCase alternate.
 */
package com.xh.aitutor.topictraining.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-arg constructor exists for Gson; missing keys leave
 * counts at 0 and texts null.
 */
data class AnswerSummaryResponse(
    @SerializedName("attempt_index", alternate = ["attemptIndex"])
    val attemptIndex: Int = 0,
    @SerializedName("answer_content", alternate = ["answerContent"])
    val answerContent: String? = null,
    @SerializedName("note_content", alternate = ["noteContent"])
    val noteContent: String? = null,
    @SerializedName("system_result", alternate = ["systemResult"])
    val systemResult: String? = null,
    @SerializedName("self_check_result", alternate = ["selfCheckResult"])
    val selfCheckResult: String? = null,
    @SerializedName("total_time_seconds", alternate = ["totalTimeSeconds"])
    val totalTimeSeconds: Int = 0
)
