/*
 * Checks TopicTrainingQuestionFlow on fixture questions. It covers the next action chosen from a
 * scene and a system type. It also covers when a question counts as answered and when it counts as
 * fully self-checked.
 */
package com.xh.aitutor.topictraining.model

import com.xh.aitutor.topictraining.model.QuestionFixtures.question
import com.xh.aitutor.topictraining.model.QuestionFixtures.result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicTrainingQuestionFlowTest {

    @Test
    fun nextActionFollowsTheSceneAndWhetherTheTypeNeedsProofreading() {
        // actionFor takes the scene first and the system type second. Scene 1 with type 1 submits
        // directly, while type 6 is proofread first.
        assertEquals(TopicTrainingQuestionAction.SUBMIT, TopicTrainingQuestionFlow.actionFor(1, 1))
        assertEquals(TopicTrainingQuestionAction.PROOFREAD, TopicTrainingQuestionFlow.actionFor(1, 6))
        assertEquals(TopicTrainingQuestionAction.SUBMIT, TopicTrainingQuestionFlow.actionFor(2, 6))
        assertEquals(TopicTrainingQuestionAction.REDO, TopicTrainingQuestionFlow.actionFor(4, 6))
        assertEquals(TopicTrainingQuestionAction.HIDDEN, TopicTrainingQuestionFlow.actionFor(3, 6))
    }

    @Test
    fun aQuestionIsFinishedOnlyWhenEveryAnswerHasAReply() {
        val question = question(6, result(0, "strokes"), result(1))
        // The second result has no reply yet, so the question is unfinished.
        assertFalse(TopicTrainingQuestionFlow.isQuestionFinished(question))
        question.qtQuestionEntity.resultDataSparse[1].stuReply = "more strokes"
        assertTrue(TopicTrainingQuestionFlow.isQuestionFinished(question))

        val unanswered = question(6)
        // With no result array at all, the question counts as unfinished.
        unanswered.qtQuestionEntity.resultDataSparse = null
        assertFalse(TopicTrainingQuestionFlow.isQuestionFinished(unanswered))
    }

    @Test
    fun sectionQuestionsCountAPickedSectionNotAReply() {
        val question = question(10, result(0, "strokes"))
        // For type 10 a reply alone does not finish the question, but setting a section index
        // does.
        assertFalse(TopicTrainingQuestionFlow.isQuestionFinished(question))
        question.qtQuestionEntity.resultDataSparse[0].sectionIndex = 2
        assertTrue(TopicTrainingQuestionFlow.isQuestionFinished(question))
    }

    @Test
    fun selfCheckIsCompleteWhenEveryAnswerIsMarked() {
        val question = question(6, result(0, "a", proofread = 1), result(1, "b"))
        // The second answer still has mark 0, which counts as unmarked.
        assertFalse(TopicTrainingQuestionFlow.isSelfCheckComplete(question))
        question.qtQuestionEntity.resultDataSparse[1].proofreadResult = 2
        assertTrue(TopicTrainingQuestionFlow.isSelfCheckComplete(question))
    }
}
