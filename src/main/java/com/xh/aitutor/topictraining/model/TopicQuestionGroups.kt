/*
 * Sorts topic questions into a list of examples and a list of variant lists.
 */
package com.xh.aitutor.topictraining.model

data class TopicQuestionGroups(
    val example: List<TopicQuestionItemResponse> = emptyList(),
    val variants: List<List<TopicQuestionItemResponse>> = emptyList()
)
