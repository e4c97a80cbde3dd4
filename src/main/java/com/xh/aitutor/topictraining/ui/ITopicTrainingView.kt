/*
 * View contract for the topic training screen; it adds nothing to BaseView.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.android.base.BaseView

interface ITopicTrainingView : BaseView {
}
