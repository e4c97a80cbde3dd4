package com.xh.aitutor

import android.os.Looper
import com.xh.aitutor.subscription.SubscriptionGateController
import com.xh.android.bean.RequestFailBean
import com.xh.common.networkapi.listener.AbstractOnApiListener
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * Runs the stand-in server on a free loopback port and points the app's server setting at it. The
 * subscription gate is a process-wide singleton that Robolectric keeps between tests: each test
 * gets a fresh one, bound to its own application.
 */
class StubServerRule : ExternalResource() {

    lateinit var server: StubServer

    override fun before() {
        SubscriptionGateController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server = StubServer.start(0)
        System.setProperty("aitutor.server.url", server.baseUrl())
    }

    override fun after() {
        server.stop()
        System.clearProperty("aitutor.server.url")
    }

    /** Runs the main looper until [done] holds, while answers arrive from the server. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("the app got no answer from the server in time", done())
    }

    /** What one API call answered: its data on success, its failure on error. */
    class Answer<T> {
        var data: T? = null
        var error: RequestFailBean? = null
        var done = false
    }

    /**
     * Starts an API call with a listener and waits for its answer. reified, so that each listener
     * names its real type, as the app's own listeners do.
     */
    inline fun <reified T> call(start: (AbstractOnApiListener<T>) -> Unit): Answer<T> {
        val answer = Answer<T>()
        start(object : AbstractOnApiListener<T>() {
            override fun onSuccess(data: T?) {
                answer.data = data
                answer.done = true
            }

            override fun onError(fail: RequestFailBean?) {
                answer.error = fail
                answer.done = true
            }
        })
        await { answer.done }
        return answer
    }
}
