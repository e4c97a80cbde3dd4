/*
 * Works out the answer-card status of each variant question, starting from saved answers and
 * updating it as the learner moves between questions. flattenVariantQuestions builds one immutable
 * item per group, and resolveInitialState picks its starting status from systemResult, then
 * selfCheckResult, then parsed answer content. During navigation, syncOnEnter, settleOnLeave,
 * markSubmitted and clearSubmitted each return a changed copy for the caller to store. CORRECT,
 * WRONG and PARTIAL_CORRECT count as final, so entering and leaving never change them. The display
 * helpers then choose which status to show for the current question and for the others.
 */
package com.xh.aitutor.topictraining.model

import com.xh.questiontype.bean.QTQuestion
import com.xh.questiontype.bean.QTQuestionEntity
import com.xh.questiontype.bean.QTResultEntity

/**
 * 变式题答题卡状态解析。
 */
internal object VariantAnswerCardResolver {
    /**
     * Each item uses only the first question id of its group, with questionIndexInGroup fixed at 0
     * and compositeChildIndex null. Every branch of resolveInitialState returns visited false, so
     * no item starts out visited.
     */
    fun flattenVariantQuestions(
        variantGroups: List<List<TopicQuestionItemResponse>>
    ): List<VariantAnswerCardItem> {
        val result = mutableListOf<VariantAnswerCardItem>()
        // Empty groups are skipped. variantIndex keeps the group's position, but displayIndex
        // counts only emitted items. For groups [A], [], [B], B gets variantIndex 2 and
        // displayIndex 2.
        variantGroups.forEachIndexed { index, group ->
            val first = group.firstOrNull() ?: return@forEachIndexed
            val initialState = resolveInitialState(group)
            result += VariantAnswerCardItem(
                questionId = first.questionId,
                variantIndex = index,
                questionIndexInGroup = 0,
                compositeChildIndex = null,
                displayIndex = result.size + 1,
                status = initialState.status,
                visited = initialState.visited
            )
        }
        return result
    }

    /**
     * The status is left as it is; only the visited flag changes.
     */
    fun markVisited(item: VariantAnswerCardItem): VariantAnswerCardItem {
        return item.copy(visited = true)
    }

    /**
     * 刷新入场时的答题卡状态：
     * - 已是最终态（部分正确/正确/错误），不改动；
     * - 答题场景（sceneType 为 4）按判卷结果标记为已提交；
     * - 其它情况标记为已访问。
     */
    fun syncOnEnter(
        item: VariantAnswerCardItem,
        question: QTQuestion?
    ): VariantAnswerCardItem {
        // A graded item is never moved back to a non-final status on entry.
        if (isFinalStatus(item.status)) {
            return item
        }
        // A null question goes to markVisited, because null == 4 is false.
        return if (question?.sceneType == 4) {
            markSubmitted(item, resolveSubmittedStatus(question))
        } else {
            markVisited(item)
        }
    }

    /**
     * 离开当前变式题时结算一次状态：
     * - 最终态或未访问的不变；
     * - 其余有作答痕迹 -> 作答中；无痕迹 -> 未作答。
     */
    fun settleOnLeave(
        item: VariantAnswerCardItem,
        hasTrace: Boolean
    ): VariantAnswerCardItem {
        if (isFinalStatus(item.status)) {
            return item
        }
        // An item that was never entered keeps its status, so UNVISITED does not turn into SKIPPED
        // just because the learner moved past it.
        if (!item.visited) {
            return item
        }
        return item.copy(
            status = if (hasTrace) VariantAnswerCardStatus.ANSWERING else VariantAnswerCardStatus.SKIPPED
        )
    }

    fun hasAnyTrace(question: QTQuestion?): Boolean {
        if (question == null) {
            return false
        }
        return hasAnyTrace(question.qtQuestionEntity)
    }

    fun hasAnyTrace(entity: QTQuestionEntity?): Boolean {
        if (entity == null) {
            return false
        }
        // stemData 与 resultData 都可能携带作答痕迹，两者都要检查。
        if (hasTrace(entity.stemData)) {
            return true
        }
        // stemData was already checked above, so null is passed here and only the sparse result
        // list is scanned.
        return hasAnyTrace(null, resultList(entity))
    }

    fun hasAnyTrace(stemData: QTResultEntity?, answers: List<QTResultEntity>): Boolean {
        if (hasTrace(stemData)) return true
        return answers.any { hasTrace(it) }
    }

    private fun hasTrace(result: QTResultEntity?): Boolean {
        if (result == null) return false
        // Each of these counts as a trace on its own: non-blank reply text, a cached bitmap path,
        // revise data, or a non-empty photo reply.
        if (!result.stuReply.isNullOrBlank()) return true
        if (!result.stuReplyCachedBitmapPath.isNullOrBlank()) return true
        if (!result.stuReviseData.isNullOrBlank()) return true
        if (!result.photoStuReply.isNullOrEmpty()) return true
        // A sectionIndex other than -1 also counts as a trace, even when every reply field is
        // empty.
        return result.sectionIndex != -1
    }

    fun resolveSubmittedStatus(question: QTQuestion?): VariantAnswerCardStatus {
        // A null question or entity gives an empty list, which resolves to WRONG.
        return resolveSubmittedStatus(resultList(question?.qtQuestionEntity))
    }

    fun resolveSubmittedStatus(results: List<QTResultEntity>): VariantAnswerCardStatus {
        // Having no graded results at all is scored as WRONG, not as unknown.
        if (results.isEmpty()) {
            return VariantAnswerCardStatus.WRONG
        }
        var hasVague = false
        var correctCount = 0
        var wrongCount = 0
        results.forEach {
            // 判卷结果：1 为正确，3 为模糊，其余按错误计
            when (it.proofreadResult.toInt()) {
                1 -> correctCount += 1
                3 -> hasVague = true
                else -> wrongCount += 1
            }
        }
        // The order of these checks matters. Results 1,1,3 give PARTIAL_CORRECT because of the
        // vague one. Results 1,2 give one correct and one wrong, so also PARTIAL_CORRECT. Results
        // 1,1 give CORRECT, and 2,2 give WRONG.
        return when {
            hasVague -> VariantAnswerCardStatus.PARTIAL_CORRECT
            correctCount > 0 && wrongCount > 0 -> VariantAnswerCardStatus.PARTIAL_CORRECT
            correctCount > 0 -> VariantAnswerCardStatus.CORRECT
            else -> VariantAnswerCardStatus.WRONG
        }
    }

    fun markSubmitted(
        item: VariantAnswerCardItem,
        status: VariantAnswerCardStatus
    ): VariantAnswerCardItem {
        // visited is set as well, so the two-argument shouldDisplayStatus shows this item whatever
        // status is passed in.
        return item.copy(status = status, visited = true)
    }

    fun clearSubmitted(item: VariantAnswerCardItem): VariantAnswerCardItem {
        // visited is kept. Because ANSWERING is not final, later syncOnEnter and settleOnLeave
        // calls can change this item again.
        return item.copy(status = VariantAnswerCardStatus.ANSWERING)
    }

    fun shouldDisplayStatus(item: VariantAnswerCardItem): Boolean {
        // SKIPPED and UNVISITED are not in this list, so on their own they are not shown.
        return item.status == VariantAnswerCardStatus.ANSWERING ||
            item.status == VariantAnswerCardStatus.CORRECT ||
            item.status == VariantAnswerCardStatus.WRONG ||
            item.status == VariantAnswerCardStatus.PARTIAL_CORRECT
    }

    fun shouldDisplayStatus(
        item: VariantAnswerCardItem,
        isCurrent: Boolean
    ): Boolean {
        // A current or visited item is always shown, even with SKIPPED status.
        return isCurrent || item.visited || shouldDisplayStatus(item)
    }

    fun displayStatus(
        item: VariantAnswerCardItem,
        isCurrent: Boolean
    ): VariantAnswerCardStatus {
        // For example, a current SKIPPED item is shown as ANSWERING, while a current CORRECT item
        // stays CORRECT.
        if (isCurrent && !isFinalStatus(item.status)) {
            return VariantAnswerCardStatus.ANSWERING
        }
        return item.status
    }

    private fun isFinalStatus(status: VariantAnswerCardStatus): Boolean {
        return status == VariantAnswerCardStatus.CORRECT || status == VariantAnswerCardStatus.WRONG ||
            status == VariantAnswerCardStatus.PARTIAL_CORRECT
    }

    /**
     * 根据已有答案推断变式题的初始状态：
     * 优先看 systemResult，其次解析 selfCheckResult 的判卷结果，最后解析答案内容。
     */
    private fun resolveInitialState(group: List<TopicQuestionItemResponse>): InitialState {
        // Answers are collected from every question in the group, and questions without one are
        // dropped.
        val answers = group.mapNotNull { it.answer }
        if (answers.isEmpty()) {
            return InitialState(status = VariantAnswerCardStatus.UNVISITED, visited = false)
        }
        // The first non-blank systemResult anywhere in the group decides the status. "Correct" in
        // any letter case gives CORRECT, and any other text, such as "partial", gives WRONG.
        val systemResult = answers.firstNotNullOfOrNull { answer ->
            answer.systemResult?.takeIf { it.isNotBlank() }
        }
        if (systemResult != null) {
            return InitialState(
                status = when {
                    systemResult.equals("correct", ignoreCase = true) -> VariantAnswerCardStatus.CORRECT
                    else -> VariantAnswerCardStatus.WRONG
                },
                visited = false
            )
        }
        // Only the first self-checked answer is parsed. A null or unparsable payload gives an
        // empty list, and so WRONG.
        val selfCheckedAnswer = answers.firstOrNull { !it.selfCheckResult.isNullOrBlank() }
        if (selfCheckedAnswer != null) {
            val payload = TopicTrainingAnswerPayloadMapper
                .parseSelfCheckResult(selfCheckedAnswer.selfCheckResult)
            return InitialState(
                status = resolveSubmittedStatus(payload?.answers?.map { it.toResultEntity() }.orEmpty()),
                visited = false
            )
        }
        val payloads = resolveGroupPayloads(group)
        if (payloads.isEmpty()) {
            return InitialState(status = VariantAnswerCardStatus.SKIPPED, visited = false)
        }
        // If every payload is in scene 4, all their results are graded together. Otherwise a trace
        // in any one payload makes the item ANSWERING. The empty case has already returned above,
        // so all() is never true here by vacuity.
        val status = if (payloads.all { it.sceneType == 4 }) {
            resolveSubmittedStatus(payloads.flatMap { it.answers })
        } else if (payloads.any { hasAnyTrace(it.stemData, it.answers) }) {
            VariantAnswerCardStatus.ANSWERING
        } else {
            VariantAnswerCardStatus.SKIPPED
        }
        return InitialState(status = status, visited = false)
    }

    /** 多条时跳过首条；后续子题缺少答案内容时沿用首条的答案内容。 */
    private fun resolveGroupPayloads(
        group: List<TopicQuestionItemResponse>
    ): List<TopicTrainingAnswerPayload> {
        // A single-question group is parsed directly as its own payload.
        if (group.size == 1) {
            val item = group.first()
            return listOfNotNull(
                TopicTrainingAnswerPayloadMapper.resolvePayloadForQuestion(
                    payloadJson = item.answer?.answerContent,
                    questionId = item.questionId
                )
            )
        }
        // In a larger group the first entry is only used as the fallback content source. For [P,
        // C1, C2] where C2 has blank content, C2 is parsed from P's content but with C2's own
        // questionId.
        val firstAnswerContent = group.first().answer?.answerContent
        return group.drop(1).mapNotNull { item ->
            val answerContent = item.answer?.answerContent?.takeIf { it.isNotBlank() } ?: firstAnswerContent
            TopicTrainingAnswerPayloadMapper.resolvePayloadForQuestion(
                payloadJson = answerContent,
                questionId = item.questionId
            )
        }
    }

    private fun resultList(entity: QTQuestionEntity?): List<QTResultEntity> {
        val sparse = entity?.resultDataSparse ?: return emptyList()
        // Values are visited in key order by position, and null values are skipped.
        return (0 until sparse.size()).mapNotNull { index ->
            sparse.get(sparse.keyAt(index))
        }
    }

    private data class InitialState(
        val status: VariantAnswerCardStatus,
        val visited: Boolean
    )
}

/**
 * Only the four grading fields are copied. resolveSubmittedStatus needs only proofreadResult from
 * them.
 */
private fun TopicTrainingSelfCheckAnswerResult.toResultEntity(): QTResultEntity {
    return QTResultEntity().also { result ->
        result.index = index
        result.sectionIndex = sectionIndex
        result.proofreadResult = proofreadResult
        result.sectionProofreadResult = sectionProofreadResult
    }
}
