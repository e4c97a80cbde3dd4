/*
 * Refreshes the microservice address list while the view shows progress. On success it looks up
 * the address for one fixed service key and logs it as JSON. On failure it shows the error message
 * through the view. Every view call is null-safe, so nothing is shown when mView is null.
 */
package com.xh.aitutor.main.presenter

import com.google.gson.Gson
import com.xh.aitutor.main.ui.IMainView
import com.xh.android.base.BasePresenter
import com.xh.xhcore.common.http.BaseMicroServer
import com.xh.xhcore.common.http.XHMicroServer
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.strategy.LogUtils

class MainPresenter : BasePresenter<IMainView>() {

    fun startMicroService() {
        // 微服务更新
        LogUtils.d(MainPresenter::class.java.simpleName, "startMicroService")
        mView?.showProgress()
        startMicroServer(object : XHRequestCallBack.HttpCallBack<String>() {
            override fun success(t: String?) {
                LogUtils.d("微服务更新成功:" + t)
                // 应用微服务地址
                val serverUrl: BaseMicroServer.ServerUrlUnify =
                    XHMicroServer.getInstance().getServerUrl("DA301011")
                val serverUrlJson = Gson().toJson(serverUrl)
                LogUtils.d("应用微服务地址:" + serverUrlJson)
                // Progress is hidden only after the lookup and the logging have finished.
                mView?.hideProgress()
            }

            override fun failed(code: Int, msg: String?) {
                // Progress is hidden before the dialog, so the dialog is not shown under a
                // spinner.
                mView?.hideProgress()
                LogUtils.d("微服务更新失败:" + code + "," + msg)
                mView?.showErrorDialog(msg)
            }
        })
    }

    private fun startMicroServer(callback: XHRequestCallBack.HttpCallBack<String>) {

        XHMicroServer.getInstance().getMicroServiceIPList(callback)
    }

}
