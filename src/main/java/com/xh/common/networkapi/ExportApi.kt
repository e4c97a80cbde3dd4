/*
 * Declares the export operations: start an export from an ExportInfoBean, mail using a
 * SendMailRequest, and fetch the export list for a page index, each reporting back through an
 * AbstractOnApiListener.
 */
package com.xh.common.networkapi

import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.common.networkapi.request.ExportInfoBean
import com.xh.common.networkapi.request.SendMailRequest
import com.xh.common.networkapi.response.ExportListResponse
import com.xh.common.networkapi.response.ExportResponse

interface ExportApi {
    fun doExport(exportInfoBean: ExportInfoBean, listener: AbstractOnApiListener<ExportResponse>)

    fun sendMail(request: SendMailRequest, listener: AbstractOnApiListener<Boolean>)

    fun exportList(pageIndex: Int, listener: AbstractOnApiListener<ExportListResponse>)
}
