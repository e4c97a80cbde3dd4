/*
 * Holds one answer's index and section index, each with a byte proofread result.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingSelfCheckAnswerResult(
    val index: Int,
    val proofreadResult: Byte,
    val sectionIndex: Int,
    val sectionProofreadResult: Byte,
)
