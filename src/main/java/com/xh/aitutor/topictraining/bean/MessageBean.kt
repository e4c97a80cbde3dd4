/*
 * Holds one chat message with its role, content, attachments and linked question; scenario
 * defaults to empty.
 */
package com.xh.aitutor.topictraining.bean

data class MessageBean(
    val role: String,
    val content: String,
    var attachments: List<Attachment>,
    val created_at: String,
    val mode: Int,
    val question_id: String,
    val question_content: String,
    val question_answer: String,
    val scenario: String = ""
)
