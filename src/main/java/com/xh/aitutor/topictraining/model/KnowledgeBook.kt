/*
 * Book id and name, both defaulting to empty strings.
 */
package com.xh.aitutor.topictraining.model

data class KnowledgeBook(
    val bookId: String = "",
    val bookName: String = "",
)
