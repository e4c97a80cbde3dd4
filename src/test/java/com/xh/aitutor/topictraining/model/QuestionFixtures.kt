/*
 * Test helpers that turn server question items into QTQuestion objects through
 * TopicTrainingQuestionMapper, with the given results placed in the question's sparse array.
 */
package com.xh.aitutor.topictraining.model

import android.util.SparseArray
import com.xh.questiontype.bean.QTQuestion
import com.xh.questiontype.bean.QTResultEntity

/** Questions built the way the exercise pane builds them, from the server's question items. */
object QuestionFixtures {

    fun item(id: String, systemType: Int, answer: AnswerSummaryResponse? = null, parentId: String = "", sons: String = "") =
        TopicQuestionItemResponse(
            questionId = id,
            stemContent = "<p>$id</p>",
            questionSystemType = systemType,
            checkType = if (systemType == 1) 0 else 1,
            parentQuestionId = parentId,
            sonQuestionIds = sons,
            answer = answer
        )

    fun result(index: Int, reply: String? = null, proofread: Int = 0) = QTResultEntity().apply {
        this.index = index
        stuReply = reply
        proofreadResult = proofread.toByte()
    }

    fun question(systemType: Int, vararg results: QTResultEntity): QTQuestion {
        // Every question built here has id q1, which is the id the payload tests resolve by.
        val question = TopicTrainingQuestionMapper.toQtQuestion(item("q1", systemType))
        question.qtQuestionEntity.resultDataSparse = SparseArray<QTResultEntity>().apply {
            // Results are keyed by their own index, so two results with the same index leave only
            // the later one.
            results.forEach { put(it.index, it) }
        }
        return question
    }
}
