package com.xh.aitutor.topictraining.model

/** Progress of a single question, from which the stage entry statuses are worked out. */
enum class QuestionEntryStatus {
    NOT_STARTED,
    VIEWED_NO_ANSWER,
    DRAFT,
    SUBMITTED
}
