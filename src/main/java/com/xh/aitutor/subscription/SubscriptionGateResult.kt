package com.xh.aitutor.subscription

/**
 * Outcome of one subscription check. snapshot is the record the decision was made on, or null when
 * there was none.
 */
data class SubscriptionGateResult(
    val decision: SubscriptionDecision,
    val reason: SubscriptionReason,
    val snapshot: SubscriptionSnapshot?,
)
