/*
 * Holds one question for topic training: stem, answer, explanation, layout, parent and child
 * question links, plus an optional answer summary.
 */
package com.xh.aitutor.topictraining.model

import com.xh.questiontype.bean.QTQuestionAnswer

/**
 * Every property has a default, so an instance can be built with no arguments; only answer is
 * nullable.
 */
data class TopicQuestionItemResponse(
    val questionId: String = "",
    val stemContent: String = "",
    val stemContentType: Int = 0,
    val questionType: Int = 0,
    val questionSystemType: Int = 0,
    val questionUserType: Int = 0,
    val questionIndex: Int = 0,
    val difficulty: Int = 0,
    val checkType: Int = 0,
    val answerContent: String = "",
    val answerContentType: Int = 0,
    val answerFiles: List<QTQuestionAnswer> = emptyList(),
    val explainContent: String = "",
    val explainContentType: Int = 0,
    val description: String = "",
    val drawingUrl: String = "",
    val layoutType: Int = 0,
    val parentQuestionId: String = "",
    val sonQuestionIds: String = "",
    val answer: AnswerSummaryResponse? = null,
    val lectureUrl: String = "",
    val resourceType: Int = 0
)
