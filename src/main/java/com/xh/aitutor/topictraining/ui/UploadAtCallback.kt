/*
 * Callback for one step of a sequential attachment upload. Each success appends the returned path,
 * keeping the original type, and moves on to the next index. A failure hides progress and ends the
 * chain with false.
 */
package com.xh.aitutor.topictraining.ui

import android.widget.Toast
import com.xh.aitutor.topictraining.bean.Attachment
import com.xh.aitutor.topictraining.bean.MessageBean
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.strategy.LogUtils

class UploadAtCallback(
    private val fragment: ChatFragment,
    private val onComplete: (Boolean) -> Unit,
    private val uploaded: MutableList<Attachment>,
    private val attachment: Attachment,
    private val index: Int,
    private val attachments: List<Attachment>,
    private val message: MessageBean
) : XHRequestCallBack.XHUploadCallBack() {
    override fun failed(code: Int, msg: String?) {
        Toast.makeText(fragment.context, "图片上传失败", Toast.LENGTH_SHORT).show()
        LogUtils.d("xhhyj", "图片上传失败！code:$code, msg:$msg")
        fragment.hideProgress()
        onComplete(false)
    }

    override fun success(reqId: Int, filePath: String?) {
        LogUtils.d("xhhyj", "图片上传成功！filePath:$filePath")
        // A missing or blank path also counts as failure, but no toast is shown.
        if (filePath.isNullOrBlank()) {
            fragment.hideProgress()
            onComplete(false)
            return
        }
        uploaded.add(Attachment(filePath, attachment.type))
        // Recurses into uploadAt with index + 1, sharing the same uploaded list. For example,
        // after index 0 of two attachments, it uploads index 1.
        ChatFragment.uploadAt(attachments, fragment, message, uploaded, onComplete, index + 1)
    }
}
