/*
 * Checks QuestionContextBuilder. A sub-question's context puts its parent's fields first, joining
 * ids with commas and stems and explanations with newlines. Answer contents are left out.
 */
package com.xh.aitutor.topictraining.model

import com.xh.aitutor.topictraining.bean.QuestionContextBean
import org.junit.Assert.assertEquals
import org.junit.Test

class QuestionContextBuilderTest {

    @Test
    fun aSubQuestionCarriesItsParentsExplanationAndItsOwnAsAStandAloneQuestionDoes() {
        val parent = TopicQuestionItemResponse(questionId = "p1", stemContent = "P", answerContent = "PA", explainContent = "PE")
        val child = TopicQuestionItemResponse(
            questionId = "c1", stemContent = "C", answerContent = "CA", explainContent = "CE", parentQuestionId = "p1"
        )

        assertEquals(QuestionContextBean("p1,c1", "P\nC", "PE\nCE"), QuestionContextBuilder.build(child, listOf(parent, child)))
        // A question without a parent gets only its own fields.
        assertEquals(QuestionContextBean("p1", "P", "PE"), QuestionContextBuilder.build(parent, listOf(parent, child)))
    }
}
