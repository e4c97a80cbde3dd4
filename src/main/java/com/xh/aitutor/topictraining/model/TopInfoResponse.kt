/*
 * Holds a report title, an optional topic name, and answer and study times as text and seconds.
 */
package com.xh.aitutor.topictraining.model

data class TopInfoResponse(
    val report_title: String,
    val topic_name: String?,
    val avg_answer_time: String,
    val avg_answer_seconds: Int?,
    val total_study_time: String,
    val total_study_seconds: Int
)
