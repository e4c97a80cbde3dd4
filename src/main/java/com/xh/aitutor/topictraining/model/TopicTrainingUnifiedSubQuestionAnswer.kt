package com.xh.aitutor.topictraining.model

/**
 * 自主刷题变式题切换题目时携带的子题作答记录数据结构
 *
 * @property questionId 题目ID
 * @property answerType 作答类型（0：书写 / 1：口述）
 * @property studentAnswer 书写 OCR / 口述识别结果；未作答或纯手写时为空
 * @property annotationUrl 书写 / 口述标记的笔迹图 URL（可空）
 * @property right 对错（0 未作答 / 1 正确 / 2 错误）
 */
data class TopicTrainingUnifiedSubQuestionAnswer(
    val questionId: String,
    val answerType: Int,
    val studentAnswer: String,
    val annotationUrl: String? = null,
    val right: Int = 0
)
