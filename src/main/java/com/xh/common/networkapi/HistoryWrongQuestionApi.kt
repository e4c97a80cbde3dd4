/*
 * Declares the wrong-question history calls: one list fetched with caller-built query parameters,
 * and one page of homeworks filtered by subject and a time range, each delivered to an
 * AbstractOnApiListener.
 */
package com.xh.common.networkapi

import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.common.networkapi.response.CloudHomework
import com.xh.common.networkapi.response.HistoryWrongQuestionsResponse

interface HistoryWrongQuestionApi {
    fun getHistoryWrongQuestionList(
        params: Map<String, String>,
        listener: AbstractOnApiListener<HistoryWrongQuestionsResponse>
    )

    fun getHistoryQuestionsHomeworks(
        subjectId: Int, timeInterval: LongArray, pageIndex: Int, pageSize: Int,
        listener: AbstractOnApiListener<List<CloudHomework>>
    )
}
