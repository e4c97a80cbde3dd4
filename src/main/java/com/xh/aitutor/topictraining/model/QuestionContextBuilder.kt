/*
 * Builds the question context for a QuestionContextBean, merging a sub-question with its parent
 * when that parent is in the list.
 */
package com.xh.aitutor.topictraining.model

import com.xh.aitutor.topictraining.bean.QuestionContextBean

object QuestionContextBuilder {

    fun build(
        currentItem: TopicQuestionItemResponse,
        allQuestions: List<TopicQuestionItemResponse>,
    ): QuestionContextBean {
        // A blank or "0" parent id means no parent. With parent "10" and current "11", the id
        // becomes "10,11", and stems and explanations join parent then child with a newline. A
        // parent missing from allQuestions falls back to the single question.
        val parentId = currentItem.parentQuestionId?.takeIf { it.isNotBlank() && it != "0" }

        if (parentId != null) {
            val parentItem = allQuestions.find { it.questionId == parentId }
            if (parentItem != null) {
                return QuestionContextBean(
                    question_id = "${parentItem.questionId},${currentItem.questionId}",
                    question_content = "${parentItem.stemContent}\n${currentItem.stemContent}",
                    question_answer = "${parentItem.explainContent}\n${currentItem.explainContent}",
                )
            }
        }

        return QuestionContextBean(
            question_id = currentItem.questionId,
            question_content = currentItem.stemContent,
            question_answer = currentItem.explainContent,
        )
    }
}
