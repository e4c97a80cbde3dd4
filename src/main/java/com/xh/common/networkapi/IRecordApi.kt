/*
 * Declares the record calls: a page of records by page number, and one record's IntegralDetail
 * looked up by examineId, both answered through an AbstractOnApiListener.
 */
package com.xh.common.networkapi

import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.common.networkapi.response.IntegralDetail
import com.xh.common.networkapi.response.RecordListResponese

interface IRecordApi {
    fun getRecordList(page: Int, listener: AbstractOnApiListener<RecordListResponese>)

    fun getRecordDetail(examineId: String, listener: AbstractOnApiListener<IntegralDetail>)
}
