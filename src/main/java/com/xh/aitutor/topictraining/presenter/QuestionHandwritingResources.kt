/*
 * Carries three optional handwriting strings; isEmpty is true only when every one is null, so
 * blank strings still count as present.
 */
package com.xh.aitutor.topictraining.presenter

internal data class QuestionHandwritingResources(
    val answerUrl: String?,
    val stemUrl: String?,
    val inlineStemStroke: String?
) {
    fun isEmpty(): Boolean =
        answerUrl == null && stemUrl == null && inlineStemStroke == null
}
