/*
 * Presenter for the topic-training view that keeps the current step string, empty until assigned,
 * and an optional current catalog.
 */
package com.xh.aitutor.topictraining.presenter

import com.xh.aitutor.topictraining.model.Catalog
import com.xh.aitutor.topictraining.ui.ITopicTrainingView
import com.xh.android.base.BasePresenter

class TopicTrainingPresenter : BasePresenter<ITopicTrainingView>() {
    var curStep: String = ""
    var curCatalog: Catalog? = null
}
