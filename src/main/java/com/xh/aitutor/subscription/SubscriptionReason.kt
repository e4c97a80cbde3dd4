/*
 * Why a subscription check decided as it did, kept as SubscriptionGateResult.reason.
 */
package com.xh.aitutor.subscription

enum class SubscriptionReason {
    NO_USER,
    NETWORK_ERROR,
    SERVER_ERROR,
    REMOTE_SUBSCRIBED,
    CACHE_VALID,
    EXPIRED,
    UNSUBSCRIBED,
}
