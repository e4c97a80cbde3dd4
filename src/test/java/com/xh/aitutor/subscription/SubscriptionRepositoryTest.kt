/*
 * Checks SubscriptionRepository.evaluate against the local server, with a clock fixed at now and
 * results cached through SubscriptionLocalStore. The evaluate helper waits with server.await until
 * the callback delivers a result. The cases cover an unpaid answer that is denied and cached, a
 * cached subscription used without the server, a forced remote check that fails or replaces the
 * cache, and a missing user.
 */
package com.xh.aitutor.subscription

import com.xh.aitutor.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SubscriptionRepositoryTest {

    @get:Rule
    val server = StubServerRule()

    private val now = System.currentTimeMillis()
    private val store = SubscriptionLocalStore(RuntimeEnvironment.getApplication())
    /**
     * The clock lambda always returns the same now, so any time the repository derives can be
     * asserted exactly.
     */
    private val repository = SubscriptionRepository(store, SubscriptionResourceModel()) { now }
    private val serviceId = SubscriptionRepository.APP_SERVICE_ID

    private fun evaluate(userId: Long = 10001L, forceRemote: Boolean = false): SubscriptionGateResult {
        var result: SubscriptionGateResult? = null
        repository.evaluate(userId, serviceId, forceRemote) { result = it }
        server.await { result != null }
        return result!!
    }

    /** Test-only: a paid subscription cached as the app caches a remote answer. */
    private fun cachePaid() = SubscriptionSnapshot(10001L, serviceId, 1, now + 3_600_000, now, now + 600_000, "TEST")
        .also { store.save(it) }

    @Test
    fun anUnpaidAccountIsDeniedAndTheDenialIsCachedForAShortRecheck() {
        val result = evaluate()
        assertEquals(SubscriptionDecision.DENY, result.decision)
        assertEquals(SubscriptionReason.UNSUBSCRIBED, result.reason)
        // The denial's next check is 15 × 60 × 1000 = 900,000 ms after the fixed now.
        assertEquals(now + 15 * 60 * 1000L, store.read(10001L)!!.nextCheckAt)
    }

    @Test
    fun aValidCachedSubscriptionSkipsTheServerUntilARemoteCheckIsForced() {
        val paid = cachePaid()
        // From here the server setting points at a loopback port that does not answer, so any
        // remote call fails, yet the cached answer still allows.
        System.setProperty("aitutor.server.url", "http://127.0.0.1:1")
        assertEquals(SubscriptionGateResult(SubscriptionDecision.ALLOW, SubscriptionReason.CACHE_VALID, paid), evaluate())

        val offline = evaluate(forceRemote = true)
        assertEquals(SubscriptionDecision.RETRYABLE_ERROR, offline.decision)
        assertEquals(SubscriptionReason.NETWORK_ERROR, offline.reason)
        // A failed remote check leaves the cached snapshot exactly as it was saved.
        assertEquals(paid, store.read(10001L))
    }

    @Test
    fun theServersUnpaidAnswerReplacesACachedSubscription() {
        cachePaid()
        assertEquals(SubscriptionReason.UNSUBSCRIBED, evaluate(forceRemote = true).reason)
        assertEquals(0, store.read(10001L)!!.status)
    }

    @Test
    fun noSignedInUserIsARetryableError() {
        val result = evaluate(userId = 0L)
        assertEquals(SubscriptionGateResult(SubscriptionDecision.RETRYABLE_ERROR, SubscriptionReason.NO_USER, null), result)
        // User id 0 is refused before anything is cached for it.
        assertNull(store.read(0L))
    }
}
