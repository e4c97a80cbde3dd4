package com.xh.aitutor.subscription

/**
 * 用户订阅请求
 *
 * @property series 产品系列
 * @property serviceIds 服务 ID 列表
 */
data class UserSubscribeRequest(
        val series: Int,
        val serviceIds: List<String>
)
