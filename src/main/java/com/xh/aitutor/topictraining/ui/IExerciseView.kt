/*
 * View contract through which the presenter delivers converted questions together with their
 * source items.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.android.base.BaseView
import com.xh.questiontype.bean.QTQuestion

interface IExerciseView : BaseView {

    fun showQtQuestions(questions: List<QTQuestion>, sourceItems: List<TopicQuestionItemResponse>)

}
