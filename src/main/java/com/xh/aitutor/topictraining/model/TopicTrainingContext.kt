/*
 * Identifies the book and catalog a topic training session targets.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingContext(
    val bookId: String,
    val catalogId: String,
    val catalogName: String,
    var reportGenerated: Boolean = false
) {
    fun isValid(): Boolean {
        // Whitespace-only ids fail; catalogName is unchecked.
        return bookId.isNotBlank() && catalogId.isNotBlank()
    }
}
