package com.xh.aitutor.topictraining.model

/** Progress of the example stage, as shown at the entry of a topic. */
enum class ExampleEntryStatus {
    NOT_STARTED,
    VIEWED_NO_ANSWER,
    DRAFT,
    SUBMITTED
}
