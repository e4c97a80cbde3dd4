/*
 * The kind of verdict a subscription check gives, kept as SubscriptionGateResult.decision.
 */
package com.xh.aitutor.subscription

enum class SubscriptionDecision {
    ALLOW,
    DENY,
    RETRYABLE_ERROR,
}
