/*
 * Turns a question's answers into the JSON stored for topic training, and turns that JSON back
 * into answers on a question. It also writes and reads local handwriting files. On submit, collect
 * copies the answers into a CollectedAnswers. saveCollectedToFile then replaces stuReply values
 * with file paths, which findLocalHandWritingPaths lists and replaceLocalPathsWithUrls swaps for
 * URLs, so these steps only take effect in that order. One of the toJson variants builds the final
 * string, clearing cached bitmap paths on the collected entities in place. On restore,
 * resolvePayloadForQuestion accepts three shapes: the legacy shape, the unified single-question
 * shape and the unified composite shape, and restoreToQuestion rebuilds the question's sparse
 * array from the result.
 */
package com.xh.aitutor.topictraining.model

import android.util.SparseArray
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.xh.common.utils.FileUtils
import com.xh.questiontype.bean.QTQuestion
import com.xh.questiontype.bean.QTResultEntity
import com.xh.xhcore.common.http.strategy.LogUtils
import java.io.File

object TopicTrainingAnswerPayloadMapper {

    /**
     * answerType written for a composite parent; resolveAnswerType gives single questions 1 or 2.
     */
    private const val COMPOSITE_PARENT_ANSWER_TYPE = 2
    const val UNIFIED_ANSWER_SCENE = 2

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    /**
     * Gson needs these TypeTokens to know the element type, because a plain List class token loses
     * its generic argument.
     */
    private val resultListType = object : TypeToken<List<QTResultEntity>>() {}.type
    private val unifiedChildListType = object : TypeToken<List<TopicTrainingUnifiedSubQuestionAnswer>>() {}.type

    /**
     * The stem and each answer are copied, so later in-place edits to the CollectedAnswers leave
     * the live question untouched. These edits are stuReply becoming a file path or URL and
     * stuReplyCachedBitmapPath being cleared.
     */
    fun collect(question: QTQuestion): CollectedAnswers {
        val stemData = question.qtQuestionEntity.stemData
        val questionEntity = question.qtQuestionEntity
        val questionSystemType = questionEntity.questionContent.questionSystemType
        return CollectedAnswers(
            stemData = stemData?.shallowCopy(),
            answers = collectAnswersList(questionEntity.resultDataSparse, questionSystemType)
                .map { it.shallowCopy() },
            questionSystemType = questionSystemType
        )
    }

    /**
     * 拷贝字段，与原对象隔离。
     */
    private fun QTResultEntity.shallowCopy(): QTResultEntity {
        // Each field is assigned directly, so reference-typed values stay shared with the source.
        // The exception is photoStuReply, which gets a new list, so adding to or removing from it
        // does not change the original.
        return QTResultEntity().also { copy ->
            copy.index = index
            copy.stuReply = stuReply
            copy.stuReplyCachedBitmapPath = stuReplyCachedBitmapPath
            copy.stuReviseData = stuReviseData
            copy.tchCorrect = tchCorrect
            copy.tchCorrectTempAll = tchCorrectTempAll
            copy.tchCorrectReviseData = tchCorrectReviseData
            copy.proofreadResult = proofreadResult
            copy.inputType = inputType
            copy.isShowProofreadRed = isShowProofreadRed
            copy.isRepeatRevise = isRepeatRevise
            copy.isTchRepeatRevise = isTchRepeatRevise
            copy.isShowAnswerImg = isShowAnswerImg
            copy.isSeekHelp = isSeekHelp
            copy.sectionIndex = sectionIndex
            copy.isExhibition = isExhibition
            copy.sectionProofreadResult = sectionProofreadResult
            copy.score = score
            copy.correctScore = correctScore
            copy.isProofreadResultChanged = isProofreadResultChanged
            copy.answerImgLeftMargin = answerImgLeftMargin
            copy.answerImgTopMargin = answerImgTopMargin
            copy.answerImgScale = answerImgScale
            copy.photoStuReply = photoStuReply?.toMutableList()
            copy.replyConfig = replyConfig
        }
    }

    /**
     * SparseArray keeps its keys in ascending order, so answers come out sorted by key; null
     * values are skipped. For type 1 with keys {5, 0, 3}, only the entry at key 0 is returned.
     */
    private fun collectAnswersList(
        resultDataSparse: SparseArray<QTResultEntity>?,
        questionSystemType: Int
    ): List<QTResultEntity> {
        // An empty result means saveCollectedToFile writes no answer file, and resolveClientResult
        // reports INCORRECT.
        if (resultDataSparse == null || resultDataSparse.size() <= 0) {
            return emptyList()
        }
        // 题型 1 只取第一个作答
        return if (questionSystemType == 1) {
            resultDataSparse[resultDataSparse.keyAt(0)]?.let { listOf(it) } ?: emptyList()
        } else {
            buildList {
                for (i in 0 until resultDataSparse.size()) {
                    resultDataSparse[resultDataSparse.keyAt(i)]?.let(::add)
                }
            }
        }
    }

    /**
     * Returns the stem file path if stem strokes exist, otherwise the answer file path, or null
     * when nothing is written. The stem and answer entities are mutated so that their stuReply
     * values point at the written files.
     */
    fun saveCollectedToFile(collected: CollectedAnswers): String? {
        // Read before the stem's stuReply is overwritten with a path, so the answer file below
        // embeds the stroke text itself.
        val stemStrokes = resolveStemStrokes(collected)
        // For example, type 3 needs a file whenever there are answers. Type 4 needs one only if
        // some answer has inputType other than 2 and a non-blank stuReply. Type 1 never needs one.
        val needsAnswerFile = collected.answers.isNotEmpty() && (
            requiresAnswerFile(collected.questionSystemType) ||
                hasHandwritingStrokes(collected)
        )
        if (stemStrokes == null && !needsAnswerFile) {
            return null
        }

        var representativePath = stemStrokes?.let { strokes ->
            FileUtils.writeHandWrite2File(strokes).also { collected.stemData?.stuReply = it }
        }

        if (needsAnswerFile) {
            // The answers are serialized before their stuReply is replaced, so the file keeps
            // their original replies.
            val answerFilePath = FileUtils.writeHandWrite2File(
                toHandwritingFileJson(stemStrokes, collected.answers)
            ).also { path ->
                collected.answers.forEach { it.stuReply = path }
                // Makes resolveAnswerType return 1 for this collection from now on.
                collected.answerFileBacked = true
            }
            representativePath = representativePath ?: answerFilePath
        }

        LogUtils.d("笔记本地文件保存成功")
        return representativePath
    }

    /**
     * Keeps only stem and answer replies that name an existing regular file ending in ".hw". Raw
     * stroke text or URLs fail the check and are dropped. The distinct call collapses the shared
     * answer-file path to one entry.
     */
    fun findLocalHandWritingPaths(collected: CollectedAnswers): List<String> {
        return buildList<String> {
            addAll(listOfNotNull(collected.stemData?.stuReply))
            collected.answers.forEach { result ->
                result.stuReply?.let(::add)
            }
        }.filter { path ->
            File(path).let { file ->
                file.exists() && file.isFile && file.absolutePath.endsWith(".hw")
            }
        }.distinct()
    }

    /**
     * A reply whose value has no entry in pathToUrl is left unchanged, so a partial upload map
     * leaves some local paths in place.
     */
    fun replaceLocalPathsWithUrls(
        collected: CollectedAnswers,
        pathToUrl: Map<String, String>
    ) {
        collected.stemData?.let { stemData ->
            stemData.stuReply?.let { pathToUrl[it] }?.let { stemData.stuReply = it }
        }
        collected.answers.forEach { result ->
            val url = result.stuReply?.let { pathToUrl[it] } ?: return@forEach
            result.stuReply = url
        }
    }

    fun toJson(
        collected: CollectedAnswers,
        sceneType: Int,
        submittedAt: Long = System.currentTimeMillis()
    ): String {
        // Clears local cache paths on the collected entities themselves, not on copies, so they do
        // not appear in the payload.
        collected.stemData?.stuReplyCachedBitmapPath = null
        collected.answers.forEach { it.stuReplyCachedBitmapPath = null }
        return gson.toJson(
            TopicTrainingAnswerPayload(
                submittedAt = submittedAt,
                answers = collected.answers,
                stemData = collected.stemData,
                sceneType = sceneType
            )
        )
    }

    /**
     * 内嵌小题统一试题数据。
     */
    fun toUnifiedSubQuestionAnswer(
        questionId: String,
        collected: CollectedAnswers
    ): TopicTrainingUnifiedSubQuestionAnswer {
        sanitizeForTransport(collected)
        // annotationUrl is whatever the stem's stuReply holds at this point: a URL after
        // replaceLocalPathsWithUrls, otherwise a path or stroke text. The same value is also
        // embedded as stemStrokes in every answer of studentAnswer.
        return TopicTrainingUnifiedSubQuestionAnswer(
            questionId = questionId,
            answerType = resolveAnswerType(collected),
            studentAnswer = toStudentAnswerJson(collected),
            annotationUrl = resolveStemStrokes(collected)
        )
    }

    /**
     * 单题统一试题数据 JSON。
     */
    fun toUnifiedSingleJson(
        collected: CollectedAnswers,
        sceneType: Int
    ): String {
        // Mutates the collected entities in place, like toJson does.
        sanitizeForTransport(collected)
        return gson.toJson(
            TopicTrainingUnifiedStudentAnswer(
                answerType = resolveAnswerType(collected),
                scene = sceneType,
                studentAnswer = toStudentAnswerJson(collected),
                annotationUrl = resolveStemStrokes(collected)
            )
        )
    }

    /**
     * JSON is nested as strings at two levels. Each child's answers become a JSON array string
     * inside its entry, and the list of entries becomes one string stored as the parent's
     * studentAnswer. Parsing reverses this through parseUnifiedChildren and parseResultEntities.
     */
    fun toUnifiedCompositeJson(
        children: List<TopicTrainingCollectedQuestionAnswer>,
        sceneType: Int,
        parentAnnotationUrl: String? = null
    ): String {
        val studentAnswer = gson.toJson(
            children.map { child ->
                toUnifiedSubQuestionAnswer(child.questionId, child.collected)
            }
        )
        return gson.toJson(
            TopicTrainingUnifiedStudentAnswer(
                answerType = COMPOSITE_PARENT_ANSWER_TYPE,
                scene = sceneType,
                studentAnswer = studentAnswer,
                annotationUrl = parentAnnotationUrl
            )
        )
    }

    fun resolveClientResult(answers: List<QTResultEntity>): TopicTrainingClientResult {
        // An empty answer list counts as incorrect. Otherwise a wrong (2) or vague (3) value in
        // either proofread field counts as an error.
        if (answers.isEmpty()) {
            return TopicTrainingClientResult.INCORRECT
        }
        // Values 0 and 1 never count as errors. For example, fields (1, 0) on every answer give
        // CORRECT, while one answer with sectionProofreadResult 3 gives INCORRECT.
        val hasError = answers.any { result ->
            result.proofreadResult > 1 ||
                result.sectionProofreadResult > 1
        }
        return if (hasError) {
            TopicTrainingClientResult.INCORRECT
        } else {
            TopicTrainingClientResult.CORRECT
        }
    }

    /**
     * With no questionId, a composite payload resolves to no child in parseUnifiedAnswers, so this
     * returns null for composites.
     */
    fun parse(payloadJson: String?): TopicTrainingAnswerPayload? {
        return resolvePayloadForQuestion(payloadJson, questionId = null)
    }

    /**
     * 解析答题内容，兼容：
     * 1) 自渲染历史 payload；
     * 2) 统一试题数据单题；
     * 3) 统一试题数据组合题（studentAnswer 为子题数组）。
     *
     * @param questionId 组合题回填时传入当前 questionId，用于定位子题批改数据
     */
    fun resolvePayloadForQuestion(
        payloadJson: String?,
        questionId: String?
    ): TopicTrainingAnswerPayload? {
        if (payloadJson.isNullOrBlank()) {
            return null
        }
        // Tried first: any JSON that Gson maps to a payload with answers or a stemData wins, so
        // the unified shapes are reached only when both are absent.
        parseLegacyPayload(payloadJson)?.let { return it }

        val unified = parseUnifiedStudentAnswer(payloadJson) ?: return null
        // Null here means a composite payload that has no child with this questionId, or an answer
        // list that is empty or unreadable.
        val answers = parseUnifiedAnswers(unified, questionId) ?: return null
        val selectedChild = resolveUnifiedChild(unified, questionId)
        val answerJson = selectedChild?.studentAnswer ?: unified.studentAnswer
        // A selected child uses only its own annotationUrl and never the parent's. If a child has
        // none while the parent has one, the lookup goes straight to the stemStrokes embedded in
        // that child's answers.
        val stemStrokes = selectedChild?.annotationUrl
            ?: (if (selectedChild != null) null else unified.annotationUrl)
            ?: parseStemStrokesFromAnswers(answerJson)
        // The unified shapes carry no submission time, so it is restored as 0.
        return TopicTrainingAnswerPayload(
            submittedAt = 0L,
            answers = answers,
            stemData = stemStrokes?.let { createStemData(it) },
            sceneType = unified.scene
        )
    }

    /**
     * 同时解析多个已提交小题的答题内容。
     *
     * key 为 [TopicTrainingUnifiedSubQuestionAnswer.questionId]。
     */
    fun resolvePayloadMap(payloadJson: String?): Map<String, TopicTrainingResolvedAnswerPayload> {
        if (payloadJson.isNullOrBlank()) {
            return emptyMap()
        }

        // A legacy payload is not keyed by question, so it becomes a single entry under the empty
        // string.
        parseLegacyPayload(payloadJson)?.let { payload ->
            return mapOf(
                "" to TopicTrainingResolvedAnswerPayload(
                    questionId = "",
                    payload = payload,
                    noteContent = payload.stemData?.stuReply
                )
            )
        }

        val unified = parseUnifiedStudentAnswer(payloadJson) ?: return emptyMap()
        // Requires every element to carry a non-blank questionId. A single-question payload's
        // answer array parses with null ids and yields an empty map.
        val children = parseUnifiedChildren(unified.studentAnswer)
            ?.takeIf { parsed -> parsed.isNotEmpty() && parsed.all { !it.questionId.isNullOrBlank() } }
            ?: return emptyMap()

        // If two children share a questionId, associate keeps the last one.
        return children.associate { child ->
            val answerJson = child.studentAnswer
            val stemStrokes = child.annotationUrl ?: parseStemStrokesFromAnswers(answerJson)
            child.questionId to TopicTrainingResolvedAnswerPayload(
                questionId = child.questionId,
                payload = TopicTrainingAnswerPayload(
                    submittedAt = 0L,
                    answers = parseResultEntities(answerJson),
                    stemData = stemStrokes?.let { createStemData(it) },
                    sceneType = unified.scene
                ),
                noteContent = stemStrokes
            )
        }
    }

    /**
     * 解析 selfCheckResult，提取智能批改结果。
     */
    fun parseSelfCheckResult(selfCheckResultJson: String?): TopicTrainingSelfCheckResultPayload? {
        if (selfCheckResultJson.isNullOrBlank()) {
            return null
        }
        // Malformed JSON yields null instead of throwing.
        return runCatching {
            gson.fromJson(selfCheckResultJson, TopicTrainingSelfCheckResultPayload::class.java)
        }.getOrNull()
    }

    /**
     * 按 index 将智能批改结果合并到已恢复的答题数据中。
     */
    fun applyProofreadResults(question: QTQuestion, selfCheckResult: TopicTrainingSelfCheckResultPayload) {
        // Matching uses each entity's index field, not its sparse key. Entities without a matching
        // result keep their old values, and if results repeat an index, associateBy keeps the
        // last.
        val sparseArray = question.qtQuestionEntity.resultDataSparse ?: return
        val resultMap = selfCheckResult.answers.associateBy { it.index }

        for (i in 0 until sparseArray.size()) {
            val entity = sparseArray[sparseArray.keyAt(i)] ?: continue
            val checkResult = resultMap[entity.index] ?: continue
            entity.proofreadResult = checkResult.proofreadResult
            entity.sectionIndex = checkResult.sectionIndex
            entity.sectionProofreadResult = checkResult.sectionProofreadResult
        }
    }

    fun parseHandwritingFromHwFile(localPath: String): HandwritingStrokes? {
        // Any read or parse exception is swallowed and reported as null.
        return runCatching {
            val file = File(localPath)
            if (!file.exists()) {
                return@runCatching null
            }
            val rawJson = FileUtils.readFromFile(file)
            if (rawJson.isNullOrBlank()) {
                return@runCatching null
            }
            parseHandwritingStrokes(rawJson)
        }.getOrNull()
    }

    /**
     * 从本地 .hw 文件解析题干笔迹；
     * 文件不存在、内容为空或读取失败时返回 null，解析不出题干笔迹时返回文件原文。
     */
    fun parseStemStrokeFromHwFile(localPath: String): String? {
        return runCatching {
            val file = File(localPath)
            if (!file.exists()) {
                return@runCatching null
            }
            val rawJson = FileUtils.readFromFile(file)
            if (rawJson.isNullOrBlank()) {
                return@runCatching null
            }
            val strokes = parseHandwritingStrokes(rawJson)
            // When no handwriting structure is found, the file's whole text is treated as the stem
            // strokes.
            strokes?.stemStroke ?: rawJson
        }.getOrNull()
    }

    fun toSelfCheckResultJson(
        collected: CollectedAnswers,
        sceneType: Int
    ): String {
        // Only the index and proofread fields are kept; applyProofreadResults reads them back by
        // index.
        val answers = collected.answers.map { result ->
            TopicTrainingSelfCheckAnswerResult(
                index = result.index,
                proofreadResult = result.proofreadResult,
                sectionIndex = result.sectionIndex,
                sectionProofreadResult = result.sectionProofreadResult
            )
        }
        return gson.toJson(
            TopicTrainingSelfCheckResultPayload(
                sceneType = sceneType,
                answers = answers
            )
        )
    }

    /**
     * 恢复答题后，将 sceneType 提升为已提交状态（4）。
     */
    fun promoteToSubmittedPayload(answerContentJson: String?): String? {
        // Built on parse, so composite payloads return null. The output is always the legacy
        // shape, even when the input was unified, and then submittedAt is 0.
        val payload = parse(answerContentJson) ?: return null
        val submittedPayload = payload.copy(
            sceneType = 4
        )
        return gson.toJson(submittedPayload)
    }

    fun restoreToQuestion(
        question: QTQuestion,
        payloadJson: String?,
        preDownloadedStrokes: HandwritingStrokes? = null,
        expectedQuestionId: String? = null
    ): Boolean {
        val payload = resolvePayloadForQuestion(payloadJson, expectedQuestionId) ?: return false
        // A missing stem becomes an empty entity, so the question's stemData is never left null on
        // success.
        val stemData = payload.stemData ?: QTResultEntity()
        val answers = payload.answers
        if (answers.isEmpty()) {
            return false
        }

        // Downloaded strokes replace the stored stuReply values, which may be URLs or paths, by
        // matching index. Answers with no matching index keep what was parsed.
        preDownloadedStrokes?.let { strokes ->
            strokes.stemStroke?.let { stemData.stuReply = it }
            val strokesByIndex = strokes.answerStrokes.associateBy { it.index }
            answers.forEach { result ->
                strokesByIndex[result.index]?.stroke?.let { result.stuReply = it }
            }
        }

        question.qtQuestionEntity.stemData = stemData
        // A new array keyed by answer index replaces the old one; if two answers share an index,
        // the later one wins.
        question.qtQuestionEntity.resultDataSparse = SparseArray<QTResultEntity>().apply {
            answers.forEach { put(it.index, it) }
        }
        question.sceneType = payload.sceneType
        // Set only on success. A false return leaves the question's stem, answers, sceneType and
        // showAnswer unchanged.
        question.showAnswer = true
        return true
    }

    /**
     * A parse that yields neither answers nor stemData counts as not legacy, so the caller moves
     * on to the unified shapes.
     */
    private fun parseLegacyPayload(payloadJson: String?): TopicTrainingAnswerPayload? {
        return runCatching {
            gson.fromJson(payloadJson, TopicTrainingAnswerPayload::class.java)
        }.getOrNull()?.takeIf { payload ->
            payload.answers.orEmpty().isNotEmpty() || payload.stemData != null
        }
    }

    /**
     * A unified payload without a non-blank studentAnswer is rejected here.
     */
    private fun parseUnifiedStudentAnswer(payloadJson: String?): TopicTrainingUnifiedStudentAnswer? {
        return runCatching {
            gson.fromJson(payloadJson, TopicTrainingUnifiedStudentAnswer::class.java)
        }.getOrNull()?.takeIf { unified -> !unified.studentAnswer.isNullOrBlank() }
    }

    /**
     * Composite and single payloads are told apart by whether studentAnswer parses as a non-empty
     * list where every element has a questionId. An empty parsed answer list returns null, which
     * makes the whole resolve fail.
     */
    private fun parseUnifiedAnswers(
        unified: TopicTrainingUnifiedStudentAnswer,
        expectedQuestionId: String?
    ): List<QTResultEntity>? {
        val childAnswers = parseUnifiedChildren(unified.studentAnswer)
            ?.takeIf { children -> children.isNotEmpty() && children.all { !it.questionId.isNullOrBlank() } }
        if (childAnswers != null) {
            val childAnswer = resolveUnifiedChild(unified, expectedQuestionId)
                ?: return null
            return parseResultEntities(childAnswer.studentAnswer)
                .takeIf { it.isNotEmpty() }
        }
        return parseResultEntities(unified.studentAnswer).takeIf { it.isNotEmpty() }
    }

    /**
     * For a single-question payload, children parse with null ids and never match, so the caller
     * falls back to the parent's fields.
     */
    private fun resolveUnifiedChild(
        unified: TopicTrainingUnifiedStudentAnswer,
        expectedQuestionId: String?
    ): TopicTrainingUnifiedSubQuestionAnswer? {
        if (expectedQuestionId.isNullOrBlank()) {
            return null
        }
        return parseUnifiedChildren(unified.studentAnswer)
            ?.firstOrNull { child -> child.questionId == expectedQuestionId }
    }

    /**
     * Malformed JSON, or JSON that is not an array, yields null.
     */
    private fun parseUnifiedChildren(studentAnswerJson: String?): List<TopicTrainingUnifiedSubQuestionAnswer>? {
        return runCatching {
            gson.fromJson<List<TopicTrainingUnifiedSubQuestionAnswer>>(studentAnswerJson, unifiedChildListType)
        }.getOrNull()
    }

    /**
     * Failure and JSON null both become an empty list.
     */
    private fun parseResultEntities(studentAnswerJson: String?): List<QTResultEntity> {
        return runCatching {
            gson.fromJson<List<QTResultEntity>>(studentAnswerJson, resultListType)
        }.getOrNull().orEmpty()
    }

    /**
     * Returns the first non-blank stemStrokes string found among the array's objects. Non-object
     * elements are skipped, and input that is not an array gives null.
     */
    private fun parseStemStrokesFromAnswers(studentAnswerJson: String?): String? {
        val array = runCatching {
            gson.fromJson(studentAnswerJson, JsonElement::class.java)
        }.getOrNull()?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        return array.asSequence()
            .mapNotNull { element -> element.takeIf { it.isJsonObject }?.asJsonObject }
            .mapNotNull { obj ->
                obj.get("stemStrokes")
                    ?.takeIf { !it.isJsonNull }
                    ?.asString
                    ?.takeIf { it.isNotBlank() }
            }
            .firstOrNull()
    }

    /**
     * 1 marks handwriting or file-backed answers; every other collection gets 2.
     */
    private fun resolveAnswerType(collected: CollectedAnswers): Int {
        return if (collected.answerFileBacked || hasHandwritingStrokes(collected)) {
            1
        } else {
            2
        }
    }

    /**
     * For example, type 3 with one answer of inputType 1 and stuReply "abc" gives true; the same
     * answer with inputType 2 gives false.
     */
    private fun hasHandwritingStrokes(collected: CollectedAnswers): Boolean {
        if (!canContainHandwritingAnswer(collected.questionSystemType)) {
            return false
        }
        return collected.answers.any { result ->
            result.inputType != 2 &&
                !result.stuReply.isNullOrBlank()
        }
    }

    private fun toStudentAnswerJson(collected: CollectedAnswers): String {
        val stemStrokes = resolveStemStrokes(collected)
        return gson.toJson(
            collected.answers.map { result ->
                result.toJsonObjectWithStemStrokes(stemStrokes)
            }
        )
    }

    private fun toHandwritingFileJson(
        stemStrokes: String?,
        handWritingAnswers: List<QTResultEntity>
    ): String {
        // An empty list is replaced by one blank entity, so the file always holds at least one
        // element.
        val answers = handWritingAnswers.ifEmpty { listOf(QTResultEntity()) }
        return gson.toJson(answers.map { it.toJsonObjectWithStemStrokes(stemStrokes) })
    }

    /**
     * The stemStrokes key is always set, either to the given text or to an explicit JsonNull.
     */
    private fun QTResultEntity.toJsonObjectWithStemStrokes(stemStrokes: String?): JsonObject {
        return gson.toJsonTree(this).asJsonObject.also { jsonObject ->
            if (stemStrokes != null) {
                jsonObject.addProperty("stemStrokes", stemStrokes)
            } else {
                jsonObject.add("stemStrokes", JsonNull.INSTANCE)
            }
        }
    }

    /**
     * A blank stem reply counts as no stem strokes.
     */
    private fun resolveStemStrokes(collected: CollectedAnswers): String? {
        return collected.stemData?.stuReply?.takeIf { it.isNotBlank() }
    }

    /**
     * 兼容笔迹文件的两种格式：
     * - 数组：[{ index, stuReply, stemStrokes, ... }]（QTResultEntity）；
     * - 对象：{ stemStroke, answerStrokes: [{ index, stroke }] }（独立结构）。
     */
    private fun parseHandwritingStrokes(json: String): HandwritingStrokes? {
        val rootElement = runCatching {
            gson.fromJson(json, JsonElement::class.java)
        }.getOrNull() ?: return null

        // An array root means the QTResultEntity format; anything else is tried as the object
        // format.
        if (rootElement.isJsonArray) {
            return parseQtResultEntityHandwriting(rootElement.asJsonArray)
        }

        return runCatching {
            gson.fromJson(json, HandwritingStrokes::class.java)
        }.getOrNull()
    }

    /**
     * The stem strokes come from the first element with a non-blank stemStrokes. The answer
     * strokes come from each element whose stuReply is non-blank, paired with its index. Elements
     * that are not objects, or that fail to map, are skipped.
     */
    private fun parseQtResultEntityHandwriting(array: JsonArray): HandwritingStrokes? {
        var stemStroke: String? = null
        val answerStrokes = mutableListOf<StrokeEntry>()
        for (element in array) {
            val jsonObject = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            if (stemStroke == null) {
                stemStroke = jsonObject.get("stemStrokes")
                    ?.takeIf { !it.isJsonNull }
                    ?.asString
                    ?.takeIf { it.isNotBlank() }
            }

            val qtResult = runCatching {
                gson.fromJson(jsonObject, QTResultEntity::class.java)
            }.getOrNull() ?: continue

            qtResult.stuReply?.takeIf { it.isNotBlank() }?.let { stroke ->
                answerStrokes.add(StrokeEntry(index = qtResult.index, stroke = stroke))
            }
        }

        // When nothing is found, this returns null, which makes parseStemStrokeFromHwFile fall
        // back to the raw file text.
        return HandwritingStrokes(stemStroke, answerStrokes).takeIf {
            it.stemStroke != null || it.answerStrokes.isNotEmpty()
        }
    }

    private fun sanitizeForTransport(collected: CollectedAnswers) {
        collected.stemData?.stuReplyCachedBitmapPath = null
        collected.answers.forEach { it.stuReplyCachedBitmapPath = null }
    }

    private fun createStemData(stemStrokes: String): QTResultEntity {
        return QTResultEntity().apply { stuReply = stemStrokes }
    }

    /**
     * For example, types 1 and 9 are excluded, while type 3 or 4 can carry handwriting.
     */
    private fun canContainHandwritingAnswer(questionSystemType: Int): Boolean {
        return questionSystemType !in NON_HANDWRITING_SYSTEM_TYPES
    }

    /**
     * For example, type 4 passes the handwriting check but is excluded here, so it needs an answer
     * file only when hasHandwritingStrokes finds strokes.
     */
    private fun requiresAnswerFile(questionSystemType: Int): Boolean {
        return questionSystemType !in NON_ANSWER_FILE_SYSTEM_TYPES &&
            canContainHandwritingAnswer(questionSystemType)
    }

    private val NON_HANDWRITING_SYSTEM_TYPES = setOf(1, 2, 7, 9, 10, 11, 12)

    /**
     * Differs from NON_HANDWRITING_SYSTEM_TYPES only by adding 4.
     */
    private val NON_ANSWER_FILE_SYSTEM_TYPES = setOf(1, 2, 4, 7, 9, 10, 11, 12)
}
