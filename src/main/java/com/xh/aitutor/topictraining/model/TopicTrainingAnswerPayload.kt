/*
 * Bundles one submission: its timestamp, per-question results, an optional stem result and scene
 * type.
 */
package com.xh.aitutor.topictraining.model

import com.xh.questiontype.bean.QTResultEntity

data class TopicTrainingAnswerPayload(
    val submittedAt: Long,
    val answers: List<QTResultEntity>,
    val stemData: QTResultEntity?,
    val sceneType: Int
)
