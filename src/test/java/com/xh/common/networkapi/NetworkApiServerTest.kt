/*
 * Exercises HomeApiImpl, CommonApiImpl and DetailUpdateApiImpl the way app code calls them,
 * against the server held by StubServerRule. Each call is wrapped in server.call, whose lambda
 * gets a listener to pass on and whose result carries data or error. Collect and sync calls write
 * CollectQuestion and OffLineQuestion rows locally as well as returning them, so several tests
 * read the database helpers afterwards. One test listens on the default EventBus for the events
 * that a collect and a cancel post.
 */
package com.xh.common.networkapi

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.xh.aitutor.StubServerRule
import com.xh.common.bean.EventMsg
import com.xh.common.databaseapi.helper.CollectionQuestionHelper
import com.xh.common.databaseapi.helper.OffLineQuestionHelper
import com.xh.common.databaseapi.table.CollectQuestion
import com.xh.common.databaseapi.table.OffLineQuestion
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.common.networkapi.request.QuestionCollectRequest
import com.xh.common.networkapi.response.CollectCategoryBean
import com.xh.common.networkapi.response.CollectCreateRequest
import com.xh.common.networkapi.response.RecommendResponse
import com.xh.common.networkapi.response.UploadResBean
import com.xh.common.networkapi.response.WrongReasonResp
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.concurrent.thread

/** The shared module's API calls, as a caller makes them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NetworkApiServerTest {

    /**
     * The rule serves the HTTP calls the API classes make during each test.
     */
    @get:Rule
    val server = StubServerRule()

    /**
     * JUnit creates one test instance per test method, so each test fetches the home API afresh.
     */
    private val home = HomeApiImpl.getHomeApi()

    /**
     * Each upload gets its own temp file with text content. deleteOnExit removes it when the JVM
     * exits.
     */
    private fun tempFile() = File.createTempFile("upload", ".txt").apply { writeText("wrong-question note"); deleteOnExit() }

    @Test
    fun aCreatedCategoryIsListed() {
        // The count taken first keeps the test independent of how many categories the server
        // starts with.
        val before = server.call<List<CollectCategoryBean>> { home.getCategoryList(2, 0, it) }.data!!.size
        assertTrue(server.call<CollectCategoryBean> { home.createCategory(CollectCreateRequest(), it) }.data != null)
        // Creating one category raises the listed count by exactly one.
        assertEquals(before + 1, server.call<List<CollectCategoryBean>> { home.getCategoryList(2, 0, it) }.data!!.size)
    }

    @Test
    fun aCollectedQuestionIsStoredAndCancelledWithItsEvents() {
        val events = mutableListOf<String>()
        // EventBus finds onEvent through its @Subscribe annotation on this anonymous object.
        val subscriber = object {
            @Subscribe
            fun onEvent(msg: EventMsg) {
                // Each event's data is turned into JSON so content and order can be compared as
                // plain strings.
                events += Gson().toJson(msg.data)
            }
        }
        // The subscriber is registered before the first call so it sees both events. The finally
        // block unregisters it from the shared default bus.
        EventBus.getDefault().register(subscriber)
        try {
            val request = QuestionCollectRequest().apply {
                subjectId = 2
                questionId = "wq102"
                categoryIdList = listOf("cat1")
                collect = 1
            }
            // The collect call answers with the new collect id.
            val collectId = server.call<Long> { home.updateCollectQuestionStatus(request, it) }.data!!
            // The local row for the same subject and question carries the id the server returned.
            assertEquals(collectId, CollectionQuestionHelper.getCollectQuestion(2, "wq102", false)!!.collectId)

            // The same request is reused with only its collect flag changed to cancel.
            request.collect = HomeApiImpl.CANCEL_COLLECT
            // The cancel answers with the same collect id.
            assertEquals(collectId, server.call<Long> { home.updateCollectQuestionStatus(request, it) }.data)
            // Cancelling removes the local row.
            assertNull(CollectionQuestionHelper.getCollectQuestion(2, "wq102", false))
            // Exactly two events arrive, in order: the collect event names its category, and the
            // cancel event names only the question. Their type values differ.
            assertEquals(
                listOf("{\"categoryId\":\"cat1\",\"questionId\":\"wq102\",\"type\":2}", "{\"questionId\":\"wq102\",\"type\":3}"),
                events
            )
        } finally {
            EventBus.getDefault().unregister(subscriber)
        }
    }

    @Test
    fun aCollectionSyncLandsInTheLocalStoreAndTheNextSyncAsksOnlyForNewerRows() {
        // Syncing from time 0 returns every row the server has.
        val synced = server.call<List<CollectQuestion>> { home.getCollectQuestionByUpdateTime(it, 0L) }.data!!
        val row = CollectionQuestionHelper.getCollectQuestion(2, "wq101", false)!!
        assertEquals(1L, row.collectId)
        // The stored max update time equals the newest synced row's updateTime, which is where the
        // next sync starts from.
        assertEquals(synced.maxOf { it.updateTime }, CollectionQuestionHelper.getMaxUpdateTime())

        // Called without a time, the next sync returns no rows, as the server has nothing newer
        // than the stored maximum.
        assertEquals(emptyList<CollectQuestion>(), server.call<List<CollectQuestion>> { home.getCollectQuestionByUpdateTime(it) }.data)
    }

    @Test
    fun theOfflineQuestionBookLandsInTheLocalStore() {
        val book = server.call<List<OffLineQuestion>> { home.getOffLineQuestionByUpdateTime(it, 0L) }.data!!
        // The book holds exactly one question, wq103.
        assertEquals(listOf("wq103"), book.map { it.questionId })
        // single() also fails if the book has more than one row.
        assertEquals(book.single().updateTime, OffLineQuestionHelper.getMaxUpdateTime())
    }

    @Test
    fun aOneFileBatchUploadMapsThePathToItsUrl() {
        // The absolute path is the key expected in the returned map.
        val path = tempFile().absolutePath
        val uploaded = server.call<Map<String, String>> { CommonApiImpl().batchUploadFile(listOf(path), it) }
        assertNull(uploaded.error)
        // The URL the path maps to lies under the server's /files/ path.
        assertTrue(uploaded.data!![path]!!.startsWith(server.server.baseUrl() + "/files/"))
    }

    @Test
    fun uploadFileSyncOffTheMainThreadReturnsTheFilledBean() {
        val path = tempFile().absolutePath
        var bean: UploadResBean? = null
        // uploadFileSync blocks, so it runs on a worker thread. join waits at most 10 s, and if
        // the thread is still running bean stays null and bean!! fails the test.
        thread { bean = CommonApiImpl().uploadFileSync(path) }.join(10_000)
        assertTrue(bean!!.isSuccess)
        // On success the bean's msg holds the uploaded file's URL.
        assertTrue(bean!!.msg.startsWith(server.server.baseUrl() + "/files/"))
    }

    @Test
    fun aRightAnswerGetsAHarderQuestionOfTheSameKnowledgePointRecommended() {
        // RecommendResponse declares no fields, so the answer is read as the JSON it is
        @Suppress("UNCHECKED_CAST")
        val next = server.call<JsonObject> { CommonApiImpl().recommend(1, "wq101", it as AbstractOnApiListener<RecommendResponse>) }
        // The recommended question is wq102, the question after the one answered.
        assertEquals("wq102", next.data!!["questionId"].asString)
    }

    @Test
    fun anUnknownQuestionReachesOnError() {
        // The question id is one the server does not know.
        val answer = server.call<List<WrongReasonResp>> { DetailUpdateApiImpl().getWrongReasonList(2, "no-such-question", it) }
        // The server's 404 status arrives in onError's bean as errorCode.
        assertEquals(404, answer.error!!.errorCode)
    }
}
