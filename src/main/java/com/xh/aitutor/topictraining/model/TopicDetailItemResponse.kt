/*
 * Carries one catalog entry of a book with its notes, session and questions, as Gson reads it from
 * JSON.
 */
package com.xh.aitutor.topictraining.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so the class can be built with no arguments; only the two note
 * fields use snake_case keys.
 */
data class TopicDetailItemResponse(
    val bookId: String = "",
    val catalogId: String = "",
    val catalogName: String = "",
    val catalogDetail: String = "",
    val catalogIntroduction: String = "",
    val thinking: String = "",
    @SerializedName("overview_note_content")
    val overviewNoteContent: String? = null,
    @SerializedName("overview_note")
    val overviewNoteUrl: String? = null,
    val session: Session? = null,
    val questionIds: List<String> = emptyList(),
    val questions: List<TopicQuestionItemResponse> = emptyList()
)
