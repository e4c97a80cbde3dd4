package com.xh.wronganswer.home

import com.xh.common.base.BaseResBean
import com.xh.common.util.ToastUtils

/**
 * 传题结果弹窗
 */
object UploadResultToast:Function1<BaseResBean,Unit> {

    override fun invoke(result: BaseResBean) {
        // Shows the response's own msg text, whatever the outcome.
        ToastUtils.showShort(result.msg)
    }
}
