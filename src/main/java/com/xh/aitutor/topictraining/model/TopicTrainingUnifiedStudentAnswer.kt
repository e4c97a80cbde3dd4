package com.xh.aitutor.topictraining.model

/**
 * 自主刷题统一学生作答数据结构（全生命周期复用）：
 * - 练习阶段
 * - 例题阶段
 * - 变式题阶段
 * - 变式题确认阶段
 */
data class TopicTrainingUnifiedStudentAnswer(
    val answerType: Int,            // 0：OCR解析结果；1：口述解析结果
    val scene: Int,                 // 0：自主刷题；1：变式题确认阶段；2：变式题解题过程
    val studentAnswer: String,      // 学生作答；OCR/口述空白占位="[NO_CONTENT_MARK]"
    val annotationUrl: String? = null // 标注图URL（可空）
)
