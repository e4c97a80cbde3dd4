package com.xh.aitutor.topictraining.model

import com.xh.aitutor.StubServerRule
import com.xh.android.bean.RequestFailBean
import com.xh.common.manager.UserManager
import com.xh.common.networkapi.listener.AbstractOnApiListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own models reach the stand-in server through the transport and parse its answers. */
@RunWith(RobolectricTestRunner::class)
class TopicTrainingServerTest {

    @get:Rule
    val server = StubServerRule()

    private class Answer<T> {
        var data: T? = null
        var error: RequestFailBean? = null
        var done = false
    }

    // reified, so that each listener names its real type, as the app's own listeners do
    private inline fun <reified T> listener(answer: Answer<T>) = object : AbstractOnApiListener<T>() {
        override fun onSuccess(data: T?) {
            answer.data = data
            answer.done = true
        }

        override fun onError(fail: RequestFailBean?) {
            answer.error = fail
            answer.done = true
        }
    }

    private fun <T> await(answer: Answer<T>): Answer<T> {
        server.await { answer.done }
        return answer
    }

    @Test
    fun booksTreeSessionAndSubmittedAnswerComeBackFromTheServer() {
        val treeModel = KnowledgeTreeModel()
        val books = await(Answer<List<KnowledgeBook>>().also { treeModel.loadBooks(listener(it)) })
        val bookId = books.data!!.first().bookId

        val tree = await(Answer<KnowledgeTreeResBean>().also { treeModel.getKnowledgeTreeData(bookId, listener(it)) })
        val topicId = tree.data!!.catalogs.first { it.parentCatalogId != "0" }.catalogId

        val model = TopicTrainingResourceModel()
        val session = await(Answer<SessionCreateResponse>().also { model.createOrRestoreSession(topicId, bookId, listener(it)) })
        val sessionId = session.data!!.id
        assertTrue(sessionId > 0)

        val before = await(Answer<List<TopicDetailItemResponse>>().also { model.getTopicDetail(bookId, topicId, listener(it)) })
        val question = before.data!!.single().questions.first()
        val request = TopicTrainingSubmitAnswerRequest(
            question_type = "example",
            answer_content = "{\"answers\":[]}",
            check_type = question.checkType,
            answer_duration = 12
        )
        val submitted = await(Answer<Any>().also {
            model.submitAnswer(UserManager.getInstance().userId, sessionId, question.questionId, request, listener(it))
        })
        assertNotNull(submitted.data)

        val after = await(Answer<List<TopicDetailItemResponse>>().also { model.getTopicDetail(bookId, topicId, listener(it)) })
        val detail = after.data!!.single()
        assertEquals("{\"answers\":[]}", detail.questions.first { it.questionId == question.questionId }.answer?.answerContent)
        assertEquals("in_progress", detail.session?.status)
    }

    @Test
    fun anUnknownBookReachesOnError() {
        val answer = await(Answer<KnowledgeTreeResBean>().also { KnowledgeTreeModel().getKnowledgeTreeData("no-such-book", listener(it)) })
        assertNotNull(answer.error)
        assertEquals(404, answer.error!!.errorCode)
    }
}
