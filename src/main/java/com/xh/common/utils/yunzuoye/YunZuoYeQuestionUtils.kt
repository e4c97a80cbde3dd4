/*
 * Fills a question's per-blank results from a student's answer. The answer string is parsed into
 * result entities, and the first entity's stuReply locates the handwriting file. HwUtils.read
 * supplies that file's records, and the stuDoing text of each ANSWER-area record is matched to an
 * entity by index. Each entity also gets the question's input type, a default proofread result and
 * the red proofread flag, and the rebuilt set replaces the question's resultDataSparse. A null
 * answer, no parsed entities, a missing file or no records leave the question unchanged.
 */
package com.xh.common.utils.yunzuoye

import android.util.SparseArray
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.xh.common.bean.DataPacketBean
import com.xh.common.databaseapi.table.bean.AnswerDtoBean
import com.xh.common.utils.FileUtils
import com.xh.common.utils.QuestionUtils
import com.xh.questiontype.bean.QTQuestion
import com.xh.questiontype.bean.QTResultEntity
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import kotlin.jvm.JvmStatic

object YunZuoYeQuestionUtils {

    /**
     * Assigns the student's answer to the question
     * @param answerDto
     * @param qtQuestion
     */
    @JvmStatic
    fun assignStudentAnswer(answerDto: AnswerDtoBean?, qtQuestion: QTQuestion) {
        if (answerDto == null) return
        val studentAnswer = answerDto.studentAnswer?:return
        setQtResultEntitiesOfYunZuoYe(qtQuestion, studentAnswer)
    }

    /**
     * Fills the question's results from the student's handwriting file
     * @param qtQuestion
     * @param studentAnswer
     */
    private fun setQtResultEntitiesOfYunZuoYe(qtQuestion: QTQuestion, studentAnswer: String) {
        val answerFileList = qtQuestion.qtQuestionEntity.questionContent.answerFileList
        // The input type comes from the first answer file only and defaults to 0 when the question
        // has no answer files.
        val inputType = if (answerFileList.isNullOrEmpty()) 0 else answerFileList[0].inputType
        val resultEntities = QuestionUtils.parseStudentAnswer(studentAnswer)
        if (resultEntities.isNullOrEmpty()) return
        // read the handwriting records
        val stuDoingByIndex:SparseArray<String>
        // Only the first entity's stuReply is used to find the file, and every entity's stuReply
        // is overwritten in the loop below.
        val answerFileSavePath = FileUtils.getAnswerFileSavePath(resultEntities[0].stuReply)
        val file = File(answerFileSavePath)
        if (!file.exists()) return
        val read = HwUtils.read(answerFileSavePath)
        if (read == null || read.isEmpty()) return
        stuDoingByIndex = SparseArray()
        read.values.forEach {
            // Records from other areas are ignored, and when two ANSWER records share an
            // emptyIndex the later one in map order wins.
            if (it.hwArea == HwArea.ANSWER)
                stuDoingByIndex.put(it.emptyIndex, it.stuDoing)
        }
        // reset the result entities
        val resultDataSparse = SparseArray<QTResultEntity>()
        for (resultEntity in resultEntities) {
            if (resultEntity.proofreadResult == 0.toByte()) {
                resultEntity.proofreadResult = 2 // results without a proofread status are set to 2
            }
            resultEntity.inputType = inputType
            // SparseArray returns null for an index with no ANSWER record, so that entity's reply
            // becomes null.
            resultEntity.stuReply = stuDoingByIndex[resultEntity.index]
            resultEntity.isShowProofreadRed = true
            // Keyed by index, so when entities share an index only the last one is kept.
            resultDataSparse.put(resultEntity.index, resultEntity)
        }
        // The new array replaces any earlier results rather than merging with them.
        qtQuestion!!.qtQuestionEntity.resultDataSparse = resultDataSparse
    }

    private fun readDataPacket(file: File): Map<String,DataPacketBean> {
        try {
            val inputStream = FileInputStream(file)
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            val charset = Charset.forName("UTF-8")
            return GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                    .fromJson<Map<String,DataPacketBean>>(String(buffer, charset), object : TypeToken<Map<String, DataPacketBean>>() {}.type)
                    ?: HashMap()
        } catch (e: Exception) {
        }
        return HashMap()
    }

}
