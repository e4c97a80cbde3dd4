/*
 * Checks TopicTrainingAnswerPayloadMapper end to end. It collects a question's answers and writes
 * them as single or composite JSON with a scene type. It then reads them back by question id and
 * judges a client result from the proofread marks.
 */
package com.xh.aitutor.topictraining.model

import com.xh.aitutor.topictraining.model.QuestionFixtures.question
import com.xh.aitutor.topictraining.model.QuestionFixtures.result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicTrainingAnswerPayloadMapperTest {

    private val mapper = TopicTrainingAnswerPayloadMapper

    @Test
    fun aSingleAnswerSurvivesTheRoundTripThroughItsJson() {
        val question = question(6, result(0, "strokes-a", proofread = 1), result(1, "strokes-b", proofread = 2))
        // Scene type 4 is written into the JSON and comes back unchanged in the payload.
        val json = mapper.toUnifiedSingleJson(mapper.collect(question), 4)

        val payload = mapper.resolvePayloadForQuestion(json, "q1")!!
        assertEquals(4, payload.sceneType)
        assertEquals(listOf("strokes-a", "strokes-b"), payload.answers.map { it.stuReply })
        // Marks are kept as bytes, so they are read back here as ints.
        assertEquals(listOf(1, 2), payload.answers.map { it.proofreadResult.toInt() })
    }

    @Test
    fun aCompositeAnswerResolvesPerChildAndNotWithoutOne() {
        val children = listOf(
            TopicTrainingCollectedQuestionAnswer("c1", mapper.collect(question(6, result(0, "first")))),
            TopicTrainingCollectedQuestionAnswer("c2", mapper.collect(question(6, result(0, "second"))))
        )
        val json = mapper.toUnifiedCompositeJson(children, 4)

        assertEquals("second", mapper.resolvePayloadForQuestion(json, "c2")!!.answers.single().stuReply)
        // A composite payload needs a child id; without one, nothing is resolved.
        assertNull(mapper.resolvePayloadForQuestion(json, null))
        assertEquals(setOf("c1", "c2"), mapper.resolvePayloadMap(json).keys)
    }

    @Test
    fun typeOneKeepsOnlyItsFirstAnswer() {
        val question = question(1, result(0, "A"), result(1, "B"))
        // For system type 1 only the first result is collected, so the second, B, is dropped.
        assertEquals(listOf("A"), mapper.collect(question).answers.map { it.stuReply })
    }

    @Test
    fun theClientResultIsCorrectOnlyWithoutWrongMarks() {
        assertEquals(TopicTrainingClientResult.CORRECT, mapper.resolveClientResult(listOf(result(0, proofread = 1))))
        assertEquals(
            TopicTrainingClientResult.INCORRECT,
            mapper.resolveClientResult(listOf(result(0, proofread = 1), result(1, proofread = 2)))
        )
        // A mark of 2 on any answer makes the result incorrect, and an empty list is incorrect
        // too.
        assertEquals(TopicTrainingClientResult.INCORRECT, mapper.resolveClientResult(emptyList()))
    }

    @Test
    fun malformedPayloadsGiveNothing() {
        // Unparsable text gives null rather than an exception.
        assertNull(mapper.resolvePayloadForQuestion("not json", "q1"))
        assertNull(mapper.parseSelfCheckResult("{broken"))
    }
}
