/*
 * Checks VariantAnswerCardResolver. It covers how variant groups from the server become numbered
 * cards with a status. It also covers how a card's status moves as the student enters and leaves
 * it. Questions and results come from QuestionFixtures.
 */
package com.xh.aitutor.topictraining.model

import com.xh.aitutor.topictraining.model.QuestionFixtures.item
import com.xh.aitutor.topictraining.model.QuestionFixtures.question
import com.xh.aitutor.topictraining.model.QuestionFixtures.result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VariantAnswerCardResolverTest {

    private val resolver = VariantAnswerCardResolver

    @Test
    fun cardsTakeTheirStatusFromTheServersAnswers() {
        // A scene-4 payload with one mark of 1 and one mark of 2, used as v4's submitted answer.
        val submitted = TopicTrainingAnswerPayloadMapper.toUnifiedSingleJson(
            TopicTrainingAnswerPayloadMapper.collect(question(6, result(0, "x", proofread = 1), result(1, "y", proofread = 2))), 4
        )
        // The second group is empty, to show how gaps are numbered.
        val groups = listOf(
            listOf(item("v1", 1, AnswerSummaryResponse(systemResult = "Correct"))),
            emptyList(),
            listOf(item("v2", 1, AnswerSummaryResponse(systemResult = "incorrect"))),
            listOf(item("v3", 6)),
            listOf(item("v4", 6, AnswerSummaryResponse(answerContent = submitted)))
        )

        val cards = resolver.flattenVariantQuestions(groups)

        assertEquals(listOf("v1", "v2", "v3", "v4"), cards.map { it.questionId })
        // variantIndex keeps each card's group position, so the empty group leaves a gap at 1.
        // displayIndex counts cards from 1 with no gaps.
        assertEquals(listOf(0, 2, 3, 4), cards.map { it.variantIndex })
        assertEquals(listOf(1, 2, 3, 4), cards.map { it.displayIndex })
        // "Correct" with a capital still gives CORRECT, and "incorrect" gives WRONG. A card with
        // no answer is UNVISITED, and v4's marks of 1 and 2 give PARTIAL_CORRECT.
        assertEquals(
            listOf(
                VariantAnswerCardStatus.CORRECT,
                VariantAnswerCardStatus.WRONG,
                VariantAnswerCardStatus.UNVISITED,
                VariantAnswerCardStatus.PARTIAL_CORRECT
            ),
            cards.map { it.status }
        )
        // Flattening marks no card as visited, even the ones that have an answer.
        assertFalse(cards.any { it.visited })
    }

    @Test
    fun submittedStatusWeighsCorrectVagueAndWrongMarks() {
        assertEquals(VariantAnswerCardStatus.CORRECT, resolver.resolveSubmittedStatus(listOf(result(0, proofread = 1), result(1, proofread = 1))))
        assertEquals(VariantAnswerCardStatus.PARTIAL_CORRECT, resolver.resolveSubmittedStatus(listOf(result(0, proofread = 1), result(1, proofread = 3))))
        assertEquals(VariantAnswerCardStatus.WRONG, resolver.resolveSubmittedStatus(listOf(result(0, proofread = 2))))
        // An empty list is WRONG, not CORRECT.
        assertEquals(VariantAnswerCardStatus.WRONG, resolver.resolveSubmittedStatus(emptyList()))
    }

    @Test
    fun enteringAndLeavingACardMovesItsStatusUnlessItIsGraded() {
        val card = resolver.flattenVariantQuestions(listOf(listOf(item("v1", 6)))).single()
        // Leaving a card that was never entered changes nothing.
        assertEquals(card, resolver.settleOnLeave(card, hasTrace = true))

        val entered = resolver.syncOnEnter(card, question(6, result(0)))
        assertTrue(entered.visited)
        assertEquals(VariantAnswerCardStatus.SKIPPED, resolver.settleOnLeave(entered, hasTrace = false).status)
        // Once the card is entered, leaving without a trace gives SKIPPED, and leaving with one
        // gives ANSWERING.
        assertEquals(VariantAnswerCardStatus.ANSWERING, resolver.settleOnLeave(entered, hasTrace = true).status)

        val graded = resolver.syncOnEnter(card, question(6, result(0, "x", proofread = 1)).apply { sceneType = 4 })
        assertEquals(VariantAnswerCardStatus.CORRECT, graded.status)
        // Scene 4 with mark 1 grades the card CORRECT. A graded card then stays the same on
        // leaving, and on entering again with an empty result.
        assertEquals(graded, resolver.settleOnLeave(graded, hasTrace = false))
        assertEquals(graded, resolver.syncOnEnter(graded, question(6, result(0))))
    }
}
