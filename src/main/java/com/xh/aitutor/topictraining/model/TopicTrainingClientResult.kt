package com.xh.aitutor.topictraining.model

/** The client's own verdict on a submitted question; [value] is sent as client_result. */
enum class TopicTrainingClientResult(val value: String) {
    CORRECT("correct"),
    INCORRECT("incorrect")
}
