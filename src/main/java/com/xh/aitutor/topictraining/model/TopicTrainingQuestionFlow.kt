/*
 * Chooses the action a question offers in its current scene and judges whether its results are
 * answered or self-checked. actionFor maps scene 1 to SUBMIT or PROOFREAD by question system type,
 * scene 2 to SUBMIT and scene 4 to REDO. The prepare methods move a question between these scenes:
 * prepareProofread sets 2, prepareSubmit sets 4, and prepareRedo returns it to 1 with its results
 * cleared. The completion checks read the question's result sparse array, check type 10 per
 * section and count only the first result for type 1.
 */
package com.xh.aitutor.topictraining.model

import android.util.SparseArray
import com.xh.questiontype.bean.QTQuestion
import com.xh.questiontype.bean.QTResultEntity

object TopicTrainingQuestionFlow {

    /**
     * Any scene other than 1, 2 or 4 hides the action. In scene 1, a type listed by
     * isNotNeedProofread, for example 7, goes straight to SUBMIT.
     */
    fun actionFor(sceneType: Int, questionSystemType: Int): TopicTrainingQuestionAction {
        return when (sceneType) {
            1 -> {
                if (isNotNeedProofread(questionSystemType)) TopicTrainingQuestionAction.SUBMIT else TopicTrainingQuestionAction.PROOFREAD
            }
            2 -> TopicTrainingQuestionAction.SUBMIT
            4 -> TopicTrainingQuestionAction.REDO
            else -> TopicTrainingQuestionAction.HIDDEN
        }
    }

    fun questionSystemType(question: QTQuestion): Int =
        question.qtQuestionEntity.questionContent.questionSystemType

    fun isQuestionFinished(question: QTQuestion): Boolean {
        val questionSystemType = questionSystemType(question)
        // A question with no result array counts as unfinished.
        val resultDataSparse = question.qtQuestionEntity.resultDataSparse ?: return false
        return if (questionSystemType == 10) {
            isSubsectionFinished(resultDataSparse)
        } else {
            isResultSparseFinished(dealChoiceQuestion(question))
        }
    }

    fun isSelfCheckComplete(question: QTQuestion): Boolean {
        return isSelfCheckComplete(
            questionSystemType = questionSystemType(question),
            resultDataSparse = question.qtQuestionEntity.resultDataSparse
        )
    }

    /**
     * Returns false for a missing or empty array or for any null entry. Otherwise it collects both
     * proofread bytes from each entry in key order.
     */
    fun isSelfCheckComplete(questionSystemType: Int, resultDataSparse: SparseArray<QTResultEntity>?): Boolean {
        if (resultDataSparse == null) {
            return false
        }
        val size = resultDataSparse.size()
        if (size == 0) {
            return false
        }
        val proofreadResults = ArrayList<Byte>(size)
        val sectionProofreadResults = ArrayList<Byte>(size)
        for (index in 0 until size) {
            val resultEntity = resultDataSparse[resultDataSparse.keyAt(index)] ?: return false
            proofreadResults.add(resultEntity.proofreadResult)
            sectionProofreadResults.add(resultEntity.sectionProofreadResult)
        }
        return isSelfCheckComplete(questionSystemType, proofreadResults, sectionProofreadResults)
    }

    fun isSelfCheckComplete(
        questionSystemType: Int,
        proofreadResults: List<Byte>,
        sectionProofreadResults: List<Byte>
    ): Boolean {
        if (proofreadResults.isEmpty()) {
            return false
        }
        // Type 10 is checked per section, every other type per result
        val actualResults = if (questionSystemType == 10) {
            sectionProofreadResults
        } else {
            proofreadResults
        }
        // Every chosen value must be above zero. For example, proofread results [1, 0] for a
        // type-5 question give false.
        return actualResults.size >= proofreadResults.size && actualResults.all { it > 0 }
    }

    fun prepareSubmit(question: QTQuestion): QTQuestion {
        // Scene 4 is the scene that actionFor answers with REDO.
        question.sceneType = 4
        question.showAnswer = true
        return question
    }

    fun prepareProofread(question: QTQuestion): QTQuestion {
        question.sceneType = 2
        question.showAnswer = true
        return question
    }

    fun prepareRedo(question: QTQuestion): QTQuestion {
        // This clears the question's own result array, so earlier answers are gone from that same
        // object.
        question.qtQuestionEntity.resultDataSparse?.clear()
        question.sceneType = 1
        question.showAnswer = false
        return question
    }

    // For type 1 only the first result is taken into account
    private fun dealChoiceQuestion(question: QTQuestion): SparseArray<QTResultEntity>? {
        val resultDataSparse = question.qtQuestionEntity.resultDataSparse ?: return null
        if (questionSystemType(question) == 1 && resultDataSparse.size() > 0) {
            // A new one-entry array is returned, which leaves the question's own array unchanged.
            val newSparse = SparseArray<QTResultEntity>()
            val key = resultDataSparse.keyAt(0)
            newSparse.append(key, resultDataSparse[key])
            return newSparse
        }
        return resultDataSparse
    }

    private fun isResultSparseFinished(resultDataSparse: SparseArray<QTResultEntity>?): Boolean {
        if (resultDataSparse == null) {
            return false
        }
        val size = resultDataSparse.size()
        // An empty result array counts as finished here, unlike in isSelfCheckComplete.
        if (size == 0) {
            return true
        }
        var answerCount = 0
        for (i in 0 until size) {
            val resultEntity = resultDataSparse[resultDataSparse.keyAt(i)]
            // An entry counts as answered only when its student reply is not empty.
            if (resultEntity != null && !resultEntity.stuReply.isNullOrEmpty()) {
                answerCount++
            }
        }
        return answerCount >= size
    }

    private fun isSubsectionFinished(resultDataSparse: SparseArray<QTResultEntity>): Boolean {
        val size = resultDataSparse.size()
        if (size == 0) {
            return true
        }
        var answerCount = 0
        for (i in 0 until size) {
            val resultEntity = resultDataSparse[resultDataSparse.keyAt(i)]
            // Entries with a sectionIndex of -1 are not counted, so a single such entry leaves the
            // question unfinished.
            if (resultEntity != null && resultEntity.sectionIndex != -1) {
                answerCount++
            }
        }
        return answerCount >= size
    }

    /**
     * In scene 1, types 1, 2, 4, 7, 9, 10, 11 and 12 skip proofreading, and every other type goes
     * to PROOFREAD.
     */
    fun isNotNeedProofread(questionSystemType: Int): Boolean {
        return questionSystemType == 1 ||
            questionSystemType == 2 ||
            questionSystemType == 4 ||
            questionSystemType == 7 ||
            questionSystemType == 9 ||
            questionSystemType == 10 ||
            questionSystemType == 11 ||
            questionSystemType == 12
    }
}
