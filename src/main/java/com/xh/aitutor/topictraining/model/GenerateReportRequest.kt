/*
 * Carries one integer session id, unlike the string ids in CreateSessionRequest.
 */
package com.xh.aitutor.topictraining.model

data class GenerateReportRequest(
    val session_id: Int,
)
