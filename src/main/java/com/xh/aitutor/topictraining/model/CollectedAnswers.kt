/*
 * Holds an optional stem result and answer results; only answerFileBacked can change after
 * construction.
 */
package com.xh.aitutor.topictraining.model

import com.xh.questiontype.bean.QTResultEntity

data class CollectedAnswers(
    val stemData: QTResultEntity?,
    val answers: List<QTResultEntity>,
    val questionSystemType: Int = 0,
    var answerFileBacked: Boolean = false,
)
