/*
 * Groups a flat list of topic question responses into a parent card followed by its child cards,
 * and converts responses into QTQuestion objects. splitQuestions indexes every card by id and
 * takes cards with a blank or "0" parent id as group heads. It attaches the children listed in
 * each head's child id string, then returns the first group as the example and the rest as
 * variants. toQtQuestion copies response fields into a QuestionBean, builds the question and
 * restores any saved answer. It then picks the scene from whether restoring worked and whether
 * result strings exist.
 */
package com.xh.aitutor.topictraining.model

import com.xh.common.bean.QuestionBean
import com.xh.common.utils.QuestionUtils
import com.xh.questiontype.bean.QTQuestion
import kotlin.jvm.JvmStatic

object TopicTrainingQuestionMapper {

    @JvmStatic
    fun splitQuestions(questions: List<TopicQuestionItemResponse>?): TopicQuestionGroups {
        // A null list is handled like an empty one and gives default groups.
        val requestCards = questions.orEmpty()
        if (requestCards.isEmpty()) {
            return TopicQuestionGroups()
        }
        // With duplicate question ids, associateBy keeps the last card.
        val indexById = requestCards.associateBy { it.questionId }
        val parentCards = requestCards.filter { it.parentQuestionId.isBlank() || it.parentQuestionId == "0" }
        val groups = parentCards.map { parent ->
            buildQuestionGroup(parent, indexById)
        }
        // The first group holds the example question, the rest are variants
        return TopicQuestionGroups(
            groups.firstOrNull().orEmpty(),
            if (groups.size > 1) groups.drop(1) else emptyList()
        )
    }

    @JvmStatic
    fun toQtQuestions(items: List<TopicQuestionItemResponse>): List<QTQuestion> {
        return items.map { item -> toQtQuestion(item = item) }
    }

    private fun buildQuestionGroup(
        parent: TopicQuestionItemResponse,
        indexById: Map<String, TopicQuestionItemResponse>
    ): List<TopicQuestionItemResponse> {
        // Children follow the order of the id string; ids missing from the index, and cards whose
        // parent id does not point back to this parent, are dropped.
        val sonCards = parseSonQuestionIds(parent.sonQuestionIds)
            .mapNotNull(indexById::get)
            .filter { it.parentQuestionId == parent.questionId }
        return listOf(parent) + sonCards
    }

    private fun parseSonQuestionIds(rawIds: String): List<String> {
        // For example "a, b；c||" yields a, b and c: ASCII and full-width separators both count,
        // pieces are trimmed and empty ones removed.
        return rawIds
            .split(",", "，", "|", ";", "；")
            .map(String::trim)
            .filter(String::isNotEmpty)
    }

    fun toQtQuestion(
        item: TopicQuestionItemResponse,
        preDownloadedStrokes: HandwritingStrokes? = null,
        answerContentOverride: String? = null,
        selfCheckResultOverride: String? = null,
        systemResultOverride: String? = null
    ): QTQuestion {
        val questionBean = QuestionBean().apply {
            questionId = item.questionId
            questionSystemType = item.questionSystemType
            questionUserType = item.questionUserType
            questionIndex = item.questionIndex
            difficulty = item.difficulty
            // A type of 0 is replaced by 2; any other value passes through.
            stemContentType = if (item.stemContentType == 0) 2 else item.stemContentType
            stemContent = item.stemContent
            explainContentType = if (item.explainContentType == 0) 2 else item.explainContentType
            explainContent = item.explainContent
            proofreadType = item.checkType
            answerFileList = item.answerFiles
            layoutType = item.layoutType
            introduction = item.description
        }
        val question = QuestionUtils.getQtQuestion(questionBean, ArrayList())
        question.clientType = 0

        // Non-null overrides win over the stored answer fields.
        val answerContent = answerContentOverride ?: item.answer?.answerContent
        val selfCheckResult = selfCheckResultOverride ?: item.answer?.selfCheckResult
        val systemResult = systemResultOverride ?: item.answer?.systemResult
        val hasResultSignals = !selfCheckResult.isNullOrBlank() || !systemResult.isNullOrBlank()
        val restored = TopicTrainingAnswerPayloadMapper.restoreToQuestion(
            question,
            answerContent,
            preDownloadedStrokes,
            item.questionId
        )
        // Scene 1: answering; scene 4: reviewing an already checked answer
        if (!restored) {
            question.sceneType = 1
            question.setShowAnswer(false)
        } else if (hasResultSignals) {
            question.sceneType = 4
            question.setShowAnswer(true)
            // Only the self-check string feeds proofread results, and only when it parses; a
            // system result alone just switches the scene.
            TopicTrainingAnswerPayloadMapper.parseSelfCheckResult(selfCheckResult)?.let { resultPayload ->
                TopicTrainingAnswerPayloadMapper.applyProofreadResults(question, resultPayload)
            }
        }
        return question
    }

}
