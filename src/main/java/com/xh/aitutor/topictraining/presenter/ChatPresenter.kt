package com.xh.aitutor.topictraining.presenter

import com.xh.aitutor.topictraining.ui.IChatView
import com.xh.android.base.BasePresenter

/**
 * 智能聊天presenter
 *
 */
class ChatPresenter : BasePresenter<IChatView>() {

}
