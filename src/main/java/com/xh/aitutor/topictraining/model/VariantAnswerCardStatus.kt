package com.xh.aitutor.topictraining.model

/**
 * State of one card of the variant answer card. CORRECT, WRONG and PARTIAL_CORRECT are final.
 */
enum class VariantAnswerCardStatus {
    UNVISITED,
    SKIPPED,
    ANSWERING,
    CORRECT,
    WRONG,
    PARTIAL_CORRECT
}
