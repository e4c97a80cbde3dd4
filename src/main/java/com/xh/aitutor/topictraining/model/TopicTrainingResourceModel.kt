/*
 * Sends the topic-training calls for one user to the server through the inherited postRequest and
 * patchRequest, each tagged "DA301011" and reporting its result to the caller's listener. Loading
 * topics and opening a session look up the stored user themselves, while the answer, self-check,
 * solution, note, reset and report calls take userId as an argument. The session-bound calls check
 * their ids first and call onError locally when any is blank or not positive, so no request goes
 * out.
 */
package com.xh.aitutor.topictraining.model

import com.xh.android.bean.RequestFailBean
import com.xh.common.base.XHApplication
import com.xh.common.networkapi.BaseBrushApiImpl
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xuehai.provider.core.db.CPVDUserData
import java.util.Locale

class TopicTrainingResourceModel : BaseBrushApiImpl() {

    fun getTopicDetail(
        bookId: String,
        catalogId: String,
        listener: AbstractOnApiListener<List<TopicDetailItemResponse>>
    ) {
        // The userId is null when no user is stored, which the check below treats like a missing
        // id.
        val userId = CPVDUserData.getUser(XHApplication.mContext)?.userId
        // Without a valid user or ids there is nothing to load: report an empty result
        if (userId == null || userId <= 0L || bookId.isBlank() || catalogId.isBlank()) {
            listener.onSuccess(emptyList())
            return
        }
        // For a userId of 42 the path becomes /api/v1/users/42/resources/topics/batch, and the
        // single catalogId is wrapped in a list for the batch body.
        postRequest(
            "DA301011",
            String.format(Locale.getDefault(), "/api/v1/users/%s/resources/topics/batch", userId),
            TopicsBatchRequest(bookId, listOf(catalogId)),
            listener
        )
    }

    fun createOrRestoreSession(
        topicId: String,
        bookId: String,
        listener: AbstractOnApiListener<SessionCreateResponse>
    ) {
        // With no stored user this returns without calling the listener, so the caller gets
        // neither success nor error.
        val userId = CPVDUserData.getUser(XHApplication.mContext)?.userId ?: return
        postRequest(
            "DA301011",
            "/api/v1/users/$userId/sessions",
            CreateSessionRequest(topicId, bookId),
            listener
        )
    }

    fun submitAnswer(
        userId: String,
        sessionId: Int,
        questionId: String,
        request: TopicTrainingSubmitAnswerRequest,
        listener: AbstractOnApiListener<Any>
    ) {
        // A sessionId of 0 or less means no session is open, so the listener gets an error with a
        // fixed user-facing message.
        if (userId.isBlank() || sessionId <= 0 || questionId.isBlank()) {
            listener.onError(RequestFailBean().apply { setCustomMsg("专题训练会话未就绪，请稍后重试") })
            return
        }
        postRequest(
            "DA301011",
            "/api/v1/users/$userId/sessions/$sessionId/questions/$questionId/submit",
            request,
            listener
        )
    }

    fun submitSelfCheck(
        userId: String,
        sessionId: Int,
        questionId: String,
        request: TopicTrainingSelfCheckRequest,
        listener: AbstractOnApiListener<Any>
    ) {
        if (userId.isBlank() || sessionId <= 0 || questionId.isBlank()) {
            listener.onError(RequestFailBean().apply { setCustomMsg("专题训练会话未就绪，请稍后重试") })
            return
        }
        postRequest(
            "DA301011",
            "/api/v1/users/$userId/sessions/$sessionId/questions/$questionId/self-check",
            request,
            listener
        )
    }

    fun markSolutionViewed(
        userId: String,
        sessionId: Int,
        questionId: String,
        listener: AbstractOnApiListener<Any>
    ) {
        if (userId.isBlank() || sessionId <= 0 || questionId.isBlank()) {
            listener.onError(RequestFailBean().apply { setCustomMsg("专题训练会话未就绪，请稍后重试") })
            return
        }
        // Sends no body, because the path alone names the session and question.
        postRequest(
            "DA301011",
            "/api/v1/users/$userId/sessions/$sessionId/questions/$questionId/solution-viewed",
            null,
            listener
        )
    }

    fun saveOverviewNote(
        userId: String,
        sessionId: Int,
        request: TopicTrainingOverviewNoteRequest,
        listener: AbstractOnApiListener<Any>
    ) {
        // A note belongs to the whole session, so no questionId is checked, and it is sent as a
        // PATCH.
        if (userId.isBlank() || sessionId <= 0) {
            listener.onError(RequestFailBean().apply { setCustomMsg("专题训练会话未就绪，请稍后重试") })
            return
        }
        patchRequest(
            "DA301011",
            "/api/v1/users/$userId/sessions/$sessionId/overview-note",
            request,
            listener
        )
    }

    fun resetQuestion(
        userId: String,
        sessionId: Int,
        questionId: String,
        listener: AbstractOnApiListener<Any>
    ) {
        if (userId.isBlank() || sessionId <= 0 || questionId.isBlank()) {
            listener.onError(RequestFailBean().apply { setCustomMsg("专题训练会话未就绪，请稍后重试") })
            return
        }
        // Like markSolutionViewed, this sends no body.
        postRequest(
            "DA301011",
            "/api/v1/users/$userId/sessions/$sessionId/questions/$questionId/reset",
            null,
            listener
        )
    }

    fun generateReport(
        userId: String,
        request: GenerateReportRequest,
        listener: AbstractOnApiListener<ReportResponse>
    ) {
        // Unlike the session calls, userId is not checked here, so a blank value goes straight
        // into the path.
        postRequest(
            "DA301011",
            "/api/v1/users/$userId/reports/generate",
            request,
            listener
        )
    }
}
