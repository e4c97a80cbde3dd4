/*
 * Builds fixed, locally defined derivative questions for topic training: one example question and
 * one variant question. Both single-question functions pass an id, stem HTML and answer HTML to
 * buildScienceQuestion. It nests an answer into content, the content into an entity, and the
 * entity into a QTQuestion. The list functions wrap a single question. Every call builds new
 * objects, so callers share no state.
 */
package com.xh.aitutor.topictraining.model

import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.questiontype.bean.QTQuestion
import com.xh.questiontype.bean.QTQuestionAnswer
import com.xh.questiontype.bean.QTQuestionContent
import com.xh.questiontype.bean.QTQuestionEntity

/**
 * 临时本地例题、变式题模拟数据提供器。
 */
object TopicTrainingTempQuestionProvider {

    fun exampleQuestion(): QTQuestion {
        // The entry and exit markers share id 655. The question is held in a local so the exit
        // marker runs before the return.
        AppMethodBeat.i(655)
        val question = buildScienceQuestion(
            questionId = "temp-example-derivative-001",
            stemHtml = """
<p>已知函数 f(x)=x^2，请观察点 x=1 附近割线斜率的变化。</p>
<p>问题：当割线端点逐渐靠近 x=1 时，切线斜率趋近于多少？请写出判断理由。</p>
            """.trimIndent(),
            answerHtml = """
<p>切线斜率趋近于 2，因为 f'(x)=2x，所以 f'(1)=2。</p>
            """.trimIndent()
        )
        AppMethodBeat.o(655)
        return question
    }

    fun variantQuestion(): QTQuestion {
        AppMethodBeat.i(656)
        val question = buildScienceQuestion(
            questionId = "temp-variant-derivative-001",
            stemHtml = """
<p>函数 g(x)=x^2+2x 在 x=1 处的切线斜率是多少？</p>
<p>请用导数的几何意义解释你的计算过程。</p>
            """.trimIndent(),
            answerHtml = """
<p>g'(x)=2x+2，所以 g'(1)=4，切线斜率为 4。</p>
            """.trimIndent()
        )
        AppMethodBeat.o(656)
        return question
    }

    fun exampleQuestions(): List<QTQuestion> {
        AppMethodBeat.i(658)
        // Always holds exactly one question, newly built on each call.
        val result = listOf(exampleQuestion())
        AppMethodBeat.o(658)
        return result
    }

    fun variantQuestions(): List<QTQuestion> {
        AppMethodBeat.i(662)
        val result = listOf(variantQuestion())
        AppMethodBeat.o(662)
        return result
    }

    private fun buildScienceQuestion(
        questionId: String,
        stemHtml: String,
        answerHtml: String
    ): QTQuestion {
        AppMethodBeat.i(663)
        // Only one answer slot, at index 0, whose content is the same HTML later reused as the
        // explanation.
        val answer = QTQuestionAnswer().apply {
            index = 0
            inputType = 3
            answerContentType = 2
            answerContent = answerHtml
        }
        val content = QTQuestionContent().apply {
            this.questionId = questionId
            questionSystemType = 6
            subjectType = 2
            stemContentType = 2
            this.stemContent = stemHtml
            explainContentType = 2
            // The explanation reuses answerHtml, so explanation and answer show identical text.
            explainContent = answerHtml
            proofreadType = 1
            answerFileList = listOf(answer)
        }
        val questionEntity = QTQuestionEntity().apply {
            questionContent = content
        }
        val question = QTQuestion().apply {
            sceneType = 1
            clientType = 0
            showAnswer = false
            setQTQuestionEntity(questionEntity)
        }
        // Like the public functions, the result is kept in a local so the exit marker is recorded
        // before returning.
        AppMethodBeat.o(663)
        return question
    }
}
