/*
 * Stored subscription state for one user and service, including when to recheck it.
 */
package com.xh.aitutor.subscription

data class SubscriptionSnapshot(
    val userId: Long,
    val serviceId: String,
    val status: Int,
    val expireAt: Long,
    val lastCheckAt: Long,
    val nextCheckAt: Long,
    val source: String,
)
