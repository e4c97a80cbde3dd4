/*
 * Implements ExportApi with a lazily created shared instance. Each method returns at once when
 * checkUserNotEmpty() fails. Otherwise it formats the user id into a path and sends the body or
 * page parameters through the inherited postRequest or getRequest, passing the caller's listener
 * straight through.
 */
package com.xh.common.networkapi

import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.common.networkapi.request.ExportInfoBean
import com.xh.common.networkapi.request.SendMailRequest
import com.xh.common.networkapi.response.ExportListResponse
import com.xh.common.networkapi.response.ExportResponse
import java.util.Locale

class ExportApiImpl : BaseBrushApiImpl(), ExportApi {

    companion object {
        /**
         * SYNCHRONIZED lazy initialisation means that concurrent first accesses still build only
         * one ExportApiImpl.
         */
        val instance: ExportApiImpl by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ExportApiImpl()
        }
    }

    override fun doExport(
        exportInfoBean: ExportInfoBean,
        listener: AbstractOnApiListener<ExportResponse>
    ) {
        // When checkUserNotEmpty() fails, nothing is sent and the listener is never called.
        if (!checkUserNotEmpty()) {
            return
        }

        val url = String.format(Locale.getDefault(), "/api/v1/export/users/%s", userId)
        postRequest("DA301011", url, exportInfoBean, listener)
    }

    override fun sendMail(request: SendMailRequest, listener: AbstractOnApiListener<Boolean>) {
        if (!checkUserNotEmpty()) {
            return
        }
        val url = String.format(Locale.getDefault(), "/api/v1/mail/users/%s", userId)
        postRequest("DA301011", url, request, listener)
    }

    override fun exportList(pageIndex: Int, listener: AbstractOnApiListener<ExportListResponse>) {
        if (!checkUserNotEmpty()) {
            return
        }
        val url = String.format(Locale.getDefault(), "/api/v1/export/users/%s/list", userId)
        val params = mutableMapOf<String, String>()
        params["page"] = pageIndex.toString()
        // The page size is fixed at 20, so pageIndex 3 sends page=3 and pageSize=20; callers can
        // only choose the page.
        params["pageSize"] = "20"
        getRequest("DA301011", url, params, listener)
    }
}
