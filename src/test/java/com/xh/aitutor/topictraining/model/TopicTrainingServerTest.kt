/*
 * Walks the topic-training models through StubServerRule.call against the local server. It loads
 * books and a knowledge tree, creates a session for a topic, reads the topic's detail, submits an
 * answer and reads it back. Each step takes its ids from the previous answer, so the steps must
 * run in this order.
 */
package com.xh.aitutor.topictraining.model

import com.xh.aitutor.StubServerRule
import com.xh.common.manager.UserManager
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

    @Test
    fun booksTreeSessionAndSubmittedAnswerComeBackFromTheServer() {
        val treeModel = KnowledgeTreeModel()
        // The reified type argument names the type the listener is declared with.
        val books = server.call<List<KnowledgeBook>> { treeModel.loadBooks(it) }
        val bookId = books.data!!.first().bookId

        val tree = server.call<KnowledgeTreeResBean> { treeModel.getKnowledgeTreeData(bookId, it) }
        // Catalogs whose parent id is "0" are skipped, and the first other one is used as the
        // topic.
        val topicId = tree.data!!.catalogs.first { it.parentCatalogId != "0" }.catalogId

        val model = TopicTrainingResourceModel()
        val session = server.call<SessionCreateResponse> { model.createOrRestoreSession(topicId, bookId, it) }
        val sessionId = session.data!!.id
        assertTrue(sessionId > 0)

        val before = server.call<List<TopicDetailItemResponse>> { model.getTopicDetail(bookId, topicId, it) }
        val question = before.data!!.single().questions.first()
        // The check type is copied from the question the server returned.
        val request = TopicTrainingSubmitAnswerRequest(
            question_type = "example",
            answer_content = "{\"answers\":[]}",
            check_type = question.checkType,
            answer_duration = 12
        )
        val submitted = server.call<Any> {
            model.submitAnswer(UserManager.getInstance().userId, sessionId, question.questionId, request, it)
        }
        assertNotNull(submitted.data)

        val after = server.call<List<TopicDetailItemResponse>> { model.getTopicDetail(bookId, topicId, it) }
        val detail = after.data!!.single()
        assertEquals("{\"answers\":[]}", detail.questions.first { it.questionId == question.questionId }.answer?.answerContent)
        // After a submit, the server reports the session as in progress.
        assertEquals("in_progress", detail.session?.status)
    }

    @Test
    fun anUnknownBookReachesOnError() {
        val answer = server.call<KnowledgeTreeResBean> { KnowledgeTreeModel().getKnowledgeTreeData("no-such-book", it) }
        assertNotNull(answer.error)
        // An unknown book reaches onError with code 404 rather than onSuccess.
        assertEquals(404, answer.error!!.errorCode)
    }
}
