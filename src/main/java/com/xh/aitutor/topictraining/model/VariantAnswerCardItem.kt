/*
 * Describes one answer-card entry for a question variant, holding its position in the group, a
 * display index and progress flags.
 */
package com.xh.aitutor.topictraining.model

data class VariantAnswerCardItem(
    val questionId: String,
    val variantIndex: Int,
    val questionIndexInGroup: Int,
    val compositeChildIndex: Int?,
    val displayIndex: Int,
    val status: VariantAnswerCardStatus = VariantAnswerCardStatus.UNVISITED,
    val visited: Boolean = false,
    val hasTrace: Boolean = false
) {
    /**
     * True whenever compositeChildIndex is set, including 0; only null makes it false.
     */
    val isCompositeChild: Boolean
        get() = compositeChildIndex != null
}
