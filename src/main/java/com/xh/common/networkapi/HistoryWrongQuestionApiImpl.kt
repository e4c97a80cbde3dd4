/*
 * Implements HistoryWrongQuestionApi by checking UserManager's isNotEmpty flag directly. When the
 * flag is false, it returns without a request or a listener call. Otherwise it formats the current
 * user id into a wrong-question path and issues a GET with the caller's listener.
 */
package com.xh.common.networkapi

import com.xh.common.manager.UserManager
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.common.networkapi.response.CloudHomework
import com.xh.common.networkapi.response.HistoryWrongQuestionsResponse
import java.util.Locale

class HistoryWrongQuestionApiImpl : BaseBrushApiImpl(), HistoryWrongQuestionApi {

    override fun getHistoryWrongQuestionList(
        params: Map<String, String>,
        listener: AbstractOnApiListener<HistoryWrongQuestionsResponse>
    ) {
        if (!UserManager.getInstance().isNotEmpty) {
            return
        }

        val userId = UserManager.getInstance().userId

        val url = String.format(
            Locale.getDefault(),
            "/api/v1/wrong/question/user/%s/infos",
            userId
        )

        // The caller's params are sent unchanged, and this call uses the getRequest overload that
        // takes an extra Boolean, set to false.
        getRequest("DA301011", url, params, false, listener)
    }

    override fun getHistoryQuestionsHomeworks(
        subjectId: Int, timeInterval: LongArray, pageIndex: Int, pageSize: Int,
        listener: AbstractOnApiListener<List<CloudHomework>>
    ) {
        if (!UserManager.getInstance().isNotEmpty) {
            return
        }

        val userId = UserManager.getInstance().userId

        val url = String.format(
            Locale.getDefault(),
            "/api/v1/wrong/question/user/%s/homework/list",
            userId
        )

        val params = hashMapOf<String, String>()
        // The user id is sent both in the path and as studentId.
        params.put("studentId", userId)
        params.put("subjectId", subjectId.toString())
        // timeInterval must hold at least two values: index 0 is sent as startTime and index 1 as
        // endTime. A shorter array throws ArrayIndexOutOfBoundsException before any request is
        // sent.
        params.put("startTime", timeInterval[0].toString())
        params.put("endTime", timeInterval[1].toString())
        params.put("pageNo", pageIndex.toString())
        params.put("pageSize", pageSize.toString())

        getRequest<List<CloudHomework>>("DA301011", url, params, listener)
    }
}
