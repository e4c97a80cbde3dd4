/*
 * Groups one question's id, content and answer as three required strings.
 */
package com.xh.aitutor.topictraining.bean

data class QuestionContextBean(
    val question_id: String,
    val question_content: String,
    val question_answer: String
)
