/*
 * Fetches a user's subscription records for one service by posting a series-2 request for that
 * service id to the user's specify path, with results going to the listener.
 */
package com.xh.aitutor.subscription

import com.xh.android.bean.RequestFailBean
import com.xh.common.networkapi.BaseBrushApiImpl
import com.xh.common.networkapi.listener.AbstractOnApiListener

class SubscriptionResourceModel : BaseBrushApiImpl() {
    fun getUserSpecifySubscribe(
        userId: Long,
        serviceId: String,
        listener: AbstractOnApiListener<List<UserSpecifySubscribeResponse>>,
    ) {
        // Invalid input fails at once with a customMsg-only error bean and sends no request.
        if (userId <= 0L || serviceId.isBlank()) {
            val bean = RequestFailBean()
            bean.customMsg = "当前账号信息无效，请稍后重试"
            listener.onError(bean)
            return
        }
        postRequest(
            "DA301011",
            "/api/v1/subscriptions/$userId/specify",
            listOf(
                UserSubscribeRequest(
                    SERIES_MODULE,
                    listOf(serviceId),
                )
            ),
            listener,
        )
    }

    private companion object {
        const val SERIES_MODULE = 2
    }
}
