/*
 * Pairs a topic id with a book id, both held as strings.
 */
package com.xh.aitutor.topictraining.model

data class CreateSessionRequest(
    val topic_id: String,
    val book_id: String,
)
