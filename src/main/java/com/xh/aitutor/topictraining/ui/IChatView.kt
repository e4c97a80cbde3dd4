/*
 * View contract for the chat screen; it adds nothing to BaseView.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.android.base.BaseView

interface IChatView : BaseView {

}
