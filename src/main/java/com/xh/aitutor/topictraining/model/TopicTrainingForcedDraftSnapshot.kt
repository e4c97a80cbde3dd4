/*
 * Captures a user's in-progress drafts for one book, catalog and session, with stage, save time
 * and deny reason.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingForcedDraftSnapshot(
    val userId: String,
    val bookId: String,
    val catalogId: String,
    val sessionId: Int,
    val currentStage: String,
    val savedAt: Long,
    val denyReason: String,
    val exerciseDraft: ExerciseDraftSnapshot? = null,
    val overviewDraft: OverviewDraftSnapshot? = null,
    val chatDraft: ChatDraftSnapshot? = null
)
