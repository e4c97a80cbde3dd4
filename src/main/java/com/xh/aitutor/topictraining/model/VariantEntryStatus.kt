package com.xh.aitutor.topictraining.model

/** Progress of the variant stage, as shown at the entry of a topic. */
enum class VariantEntryStatus {
    NOT_STARTED,
    VIEWED_NO_ANSWER,
    PARTIAL,
    COMPLETED
}
