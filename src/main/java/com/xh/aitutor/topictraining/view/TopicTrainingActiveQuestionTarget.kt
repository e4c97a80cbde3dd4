/*
 * Bundles a question view with its question data, its position in the current group, whether it is
 * a composite child, and an optional source item.
 */
package com.xh.aitutor.topictraining.view

import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.questiontype.QTQuestionView
import com.xh.questiontype.bean.QTQuestion

data class TopicTrainingActiveQuestionTarget(
    val questionView: QTQuestionView,
    val question: QTQuestion,
    val indexInCurrentGroup: Int,
    val isCompositeChild: Boolean,
    val sourceItem: TopicQuestionItemResponse?
) {

    init {
        AppMethodBeat.i(1433)
        AppMethodBeat.o(1433)
    }
}
