/*
 * Pairs one book id with a list of catalog ids for a single batch request.
 */
package com.xh.aitutor.topictraining.model

data class TopicsBatchRequest(
    val book_id: String,
    val catalog_ids: List<String>
)
