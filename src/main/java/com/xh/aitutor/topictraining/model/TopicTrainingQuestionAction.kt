package com.xh.aitutor.topictraining.model

/**
 * The action button a question offers in its current scene: SUBMIT (scene 1 for types that need
 * no proofreading, and scene 2), PROOFREAD (scene 1), REDO (scene 4), HIDDEN (any other scene).
 */
enum class TopicTrainingQuestionAction {
    SUBMIT,
    PROOFREAD,
    REDO,
    HIDDEN
}
