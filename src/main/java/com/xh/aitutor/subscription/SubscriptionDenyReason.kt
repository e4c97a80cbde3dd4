/*
 * Two deny reasons, each named like a value of SubscriptionReason.
 */
package com.xh.aitutor.subscription

enum class SubscriptionDenyReason {
    EXPIRED,
    UNSUBSCRIBED,
}
