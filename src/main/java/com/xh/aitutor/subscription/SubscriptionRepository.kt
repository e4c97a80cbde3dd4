/*
 * Decides whether a user may use a subscription service by serving a fresh cached snapshot from
 * SubscriptionLocalStore or otherwise querying SubscriptionResourceModel. evaluate reads the clock
 * once and checks the cache. On a remote reply it picks one record, turns it into a
 * SubscriptionSnapshot with buildSnapshot, saves it and maps it through toGateResult. Remote
 * failures give RETRYABLE_ERROR with the previously stored snapshot attached.
 */
package com.xh.aitutor.subscription

import com.xh.android.bean.RequestFailBean
import com.xh.common.networkapi.listener.AbstractOnApiListener

class SubscriptionRepository(
    private val localStore: SubscriptionLocalStore,
    private val remote: SubscriptionResourceModel,
    private val timeProvider: () -> Long = { System.currentTimeMillis() },
) {
    fun evaluate(
        userId: Long,
        serviceId: String,
        forceRemote: Boolean,
        callback: (SubscriptionGateResult) -> Unit,
    ) {
        // A non-positive user id is rejected before any cache read or network call, and the result
        // carries no snapshot.
        if (userId <= 0L) {
            callback(
                SubscriptionGateResult(
                    decision = SubscriptionDecision.RETRYABLE_ERROR,
                    reason = SubscriptionReason.NO_USER,
                    snapshot = null,
                )
            )
            return
        }

        // now is read once and reused inside the remote callbacks, so the result is judged against
        // the time the request started, not when the reply came; injecting timeProvider fixes this
        // clock.
        val now = timeProvider.invoke()
        val local = localStore.read(userId)
        // Only an unforced, subscribed, unexpired snapshot whose nextCheckAt is still ahead is
        // served from cache, e.g. nextCheckAt = now + 1 gives CACHE_VALID while nextCheckAt = now
        // refetches; unsubscribed or expired snapshots always go to the server.
        if (!forceRemote && local != null && local.status == STATUS_SUBSCRIBED && local.expireAt > now) {
            if (now < local.nextCheckAt) {
                callback(toGateResult(local, now))
                return
            }
        }

        remote.getUserSpecifySubscribe(
            userId = userId,
            serviceId = serviceId,
            listener = object : AbstractOnApiListener<List<UserSpecifySubscribeResponse>>() {
                override fun onSuccess(data: List<UserSpecifySubscribeResponse>?) {
                    // Keeps records of series 2 for this service and picks the one with the
                    // largest period, counting a null period as 0; no match gives null, which
                    // buildSnapshot treats as unsubscribed.
                    val selected = data
                        .orEmpty()
                        .filter { it.series == SERIES_MODULE && it.subscriptionServiceId == serviceId }
                        .maxWithOrNull(compareBy({ it.period ?: 0L }))

                    val snapshot = buildSnapshot(
                        userId = userId,
                        serviceId = serviceId,
                        response = selected,
                        now = now,
                    )
                    // The snapshot is saved before the callback runs.
                    localStore.save(snapshot)
                    callback(toGateResult(snapshot, now, fromRemote = true))
                }

                override fun onError(bean: RequestFailBean?) {
                    // A non-blank tipInfo means NETWORK_ERROR; otherwise a null bean or a blank
                    // customMsg means SERVER_ERROR, and a non-blank customMsg means NETWORK_ERROR.
                    val reason = if (bean?.tipInfo?.isNotBlank() == true) {
                        SubscriptionReason.NETWORK_ERROR
                    } else if (bean?.customMsg.isNullOrBlank()) {
                        SubscriptionReason.SERVER_ERROR
                    } else {
                        SubscriptionReason.NETWORK_ERROR
                    }
                    // The old local snapshot, possibly null or stale, is handed back unchanged and
                    // is not re-saved.
                    callback(
                        SubscriptionGateResult(
                            decision = SubscriptionDecision.RETRYABLE_ERROR,
                            reason = reason,
                            snapshot = local,
                        )
                    )
                }
            }
        )
    }

    // Gives a fixed 300,000 ms (5 minute) delay for callers to wait after RETRYABLE_ERROR.
    fun retryBackoffTime(): Long = RETRY_BACKOFF_MS

    private fun buildSnapshot(
        userId: Long,
        serviceId: String,
        response: UserSpecifySubscribeResponse?,
        now: Long,
    ): SubscriptionSnapshot {
        // A missing response becomes status 0 with expireAt 0, an unsubscribed snapshot.
        val status = response?.status ?: STATUS_UNSUBSCRIBED
        // The response's period carries the expiry timestamp.
        val expireAt = response?.period ?: 0L
        // An active subscription is rechecked after 6 hours and anything else after 15 minutes;
        // e.g. now = 1,000 and subscribed until 5,000 gives nextCheckAt = 21,601,000. evaluate
        // never serves a non-subscribed snapshot from cache, though.
        val ttl = if (status == STATUS_SUBSCRIBED && expireAt > now) {
            CHECK_INTERVAL_SUBSCRIBED_MS
        } else {
            CHECK_INTERVAL_DENIED_MS
        }
        return SubscriptionSnapshot(
            userId = userId,
            serviceId = serviceId,
            status = status,
            expireAt = expireAt,
            lastCheckAt = now,
            nextCheckAt = now + ttl,
            source = SOURCE_REMOTE_SYNC,
        )
    }

    private fun toGateResult(
        snapshot: SubscriptionSnapshot,
        now: Long,
        fromRemote: Boolean = false,
    ): SubscriptionGateResult {
        return when {
            snapshot.status == STATUS_SUBSCRIBED && snapshot.expireAt > now -> {
                SubscriptionGateResult(
                    decision = SubscriptionDecision.ALLOW,
                    reason = if (fromRemote) {
                        SubscriptionReason.REMOTE_SUBSCRIBED
                    } else {
                        SubscriptionReason.CACHE_VALID
                    },
                    snapshot = snapshot,
                )
            }

            snapshot.status == STATUS_EXPIRED ||
                (snapshot.status == STATUS_SUBSCRIBED && snapshot.expireAt in 1..(now - 1)) -> {
                SubscriptionGateResult(
                    decision = SubscriptionDecision.DENY,
                    reason = SubscriptionReason.EXPIRED,
                    snapshot = snapshot,
                )
            }

            else -> {
                // Status 0, any unknown status, and subscribed snapshots with no positive past
                // expiry end here.
                SubscriptionGateResult(
                    decision = SubscriptionDecision.DENY,
                    reason = SubscriptionReason.UNSUBSCRIBED,
                    snapshot = snapshot,
                )
            }
        }
    }

    companion object {
        const val APP_SERVICE_ID = "learn_topic"
        /**
         * Same series value SubscriptionResourceModel requests, so the filter keeps the records
         * asked for.
         */
        private const val SERIES_MODULE = 2
        private const val STATUS_SUBSCRIBED = 1
        private const val STATUS_UNSUBSCRIBED = 0
        private const val STATUS_EXPIRED = 2
        /**
         * 21,600,000 ms.
         */
        private const val CHECK_INTERVAL_SUBSCRIBED_MS = 6 * 60 * 60 * 1000L
        private const val CHECK_INTERVAL_DENIED_MS = 15 * 60 * 1000L
        private const val RETRY_BACKOFF_MS = 5 * 60 * 1000L
        private const val SOURCE_REMOTE_SYNC = "REMOTE_SYNC"
    }
}
