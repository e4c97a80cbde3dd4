package com.xh.aitutor.topictraining.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.google.gson.Gson
import com.xh.aitutor.R
import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.bean.QuestionContextBean
import com.xh.aitutor.topictraining.model.ExampleEntryStatus
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.QuestionContextBuilder
import com.xh.aitutor.topictraining.model.Session
import com.xh.aitutor.topictraining.model.TopicDetailItemResponse
import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.aitutor.topictraining.model.TopicStage
import com.xh.aitutor.topictraining.model.TopicTrainingAnswerPayloadMapper
import com.xh.aitutor.topictraining.model.TopicTrainingEntryProgress
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionMapper
import com.xh.aitutor.topictraining.model.VariantEntryStatus
import com.xh.common.base1.BaseFragment
import java.net.URLEncoder

class ExerciseFragment : BaseFragment(), IExerciseView {

    private var _binding: FragmentExerciseBinding? = null
    private var pendingSolutionResourceType: Int = 0
    private var pendingSolutionLectureUrl: String = ""
    private var currentStage: LearningStage? = null
    private var currentTopicDetail: TopicDetailItemResponse? = null
    private var currentTopicSessionKey: String? = null

    private fun initSolutionStepWebView() {
        getBinding().webSolutionStep.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return handleSolutionStepUrl(request?.url?.toString())
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleSolutionStepUrl(url)
            }
        }
    }

    // The video card injected into the solution HTML links to this scheme.
    private fun handleSolutionStepUrl(url: String?): Boolean {
        // Only this exact URL is taken over. Any other URL returns false, so the WebView loads it
        // as usual.
        if (url != "xhaitutor://solution-video") return false
        openDatacenterResource(pendingSolutionResourceType, pendingSolutionLectureUrl)
        return true
    }

    private fun buildSolutionStepHtml(explainContent: String, hasLecture: Boolean): String {
        if (!hasLecture) return explainContent
        val videoCard =
            """
            <div style="margin:0 0 12px 0;">
                <a href="xhaitutor://solution-video" style="display:inline-block;text-decoration:none;">
                    <img src="file:///android_res/drawable/ic_solution_step_video.png" style="width:180px;height:120px;display:block;border:0;" />
                </a>
            </div>
            """.trimIndent()
        // The card goes right after the first <body ...> tag. For "<html><body class='a'>Step 1",
        // range.last is the '>' of the body tag, so the card lands just before "Step 1". Content
        // with no body tag gets the card prepended.
        val bodyMatch = Regex("<body[^>]*>", RegexOption.IGNORE_CASE).find(explainContent)
        return if (bodyMatch != null) {
            explainContent.substring(0, bodyMatch.range.last + 1) +
                videoCard +
                explainContent.substring(bodyMatch.range.last + 1)
        } else {
            videoCard + explainContent
        }
    }

    private fun hideSolutionStepPanel() {
        // If the panel has not been laid out, its height is 0. It then does not slide and is
        // simply hidden when the animation ends.
        val panelHeight = getBinding().layoutSolutionStepPanel.height.toFloat()
        getBinding().layoutSolutionStepPanel.animate()
            .translationY(panelHeight)
            .setDuration(300)
            .withEndAction {
                // The end action fires 300 ms later and may run after the view is gone. It touches
                // the panel only while the binding is still set.
                if (_binding != null) {
                    getBinding().layoutSolutionStepPanel.visibility = View.GONE
                    // Resets the offset so the next time the panel is shown it starts in place
                    // rather than off-screen.
                    getBinding().layoutSolutionStepPanel.translationY = 0f
                }
            }
            .start()
    }

    private fun openDatacenterResource(resourceType: Int, lectureUrl: String) {
        if (lectureUrl.isEmpty() || resourceType <= 0) {
            Toast.makeText(context, getString(R.string.topic_training_datacenter_open_failed), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val json = Gson().toJson(mapOf("fileType" to resourceType, "fileUrl" to lectureUrl))
            // The JSON is URL-encoded so its braces, quotes and any '&' stay inside the single
            // previewSourceInfo parameter.
            val encoded = URLEncoder.encode(json, "UTF-8")
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("datacenter://com.xh.datacenter/open?previewSourceInfo=$encoded")))
        } catch (_: Exception) {
            Toast.makeText(context, getString(R.string.topic_training_datacenter_open_failed), Toast.LENGTH_SHORT).show()
        }
    }

    fun getCurrentQuestionContext(): QuestionContextBean? {
        // Only the example and variant stages have a question context. Other stages, and a missing
        // binding or active question, give null.
        return when (currentStage) {
            LearningStage.EXAMPLE, LearningStage.VARIANT -> {
                val rootBinding = _binding ?: return null
                val activeItem = rootBinding.topicTrainingQuestionView.getActiveQuestionTarget()?.sourceItem ?: return null
                QuestionContextBuilder.build(activeItem, currentTopicDetail?.questions ?: emptyList())
            }
            else -> null
        }
    }

    fun getTopicTrainingEntryProgress(
        bookId: String,
        catalogId: String,
        sessionId: Int,
        session: Session?,
        reportGenerated: Boolean
    ): TopicTrainingEntryProgress? {
        // Returns null unless the loaded topic matches the requested book, catalog and session.
        // This keeps progress from another topic from being reported.
        if (!matchesTopicSession(bookId, catalogId, sessionId)) return null

        val groupedQuestions = TopicTrainingQuestionMapper.splitQuestions(
            applyLocalCache(currentTopicDetail?.questions ?: emptyList())
        )
        val variantQuestions = groupedQuestions.variants.flatten()
        val overviewViewed = isOverviewViewed(session)
        val exampleStatus = resolveExampleEntryStatus(groupedQuestions.example, session)
        val variantStatus = resolveVariantEntryStatus(variantQuestions, session, reportGenerated)
        // An empty group never counts as completed. Each item is resolved against its own group
        // only.
        val completedVariantGroupCount = groupedQuestions.variants.count { group ->
            group.isNotEmpty() && group.all { item ->
                resolveQuestionEntryStatus(item, group) == QuestionEntryStatus.SUBMITTED
            }
        }

        return TopicTrainingEntryProgress(
            overviewViewed,
            exampleStatus,
            variantStatus,
            reportGenerated,
            completedVariantGroupCount
        )
    }

    private fun matchesTopicSession(bookId: String, catalogId: String, sessionId: Int): Boolean {
        val detail = currentTopicDetail ?: return false
        if (sessionId <= 0) return false
        // Key format is "sessionId#bookId#catalogId", for example "12#b1#c3".
        val expectedKey = listOf(sessionId.toString(), detail.bookId, detail.catalogId).joinToString("#")
        return currentTopicSessionKey == expectedKey &&
            detail.bookId == bookId &&
            detail.catalogId == catalogId
    }

    private fun isOverviewViewed(session: Session?): Boolean {
        // Any one of the flag, a positive overview time or a done OVERVIEW step is enough.
        return session?.overviewViewed == true ||
            (session?.overviewTimeSeconds ?: 0) > 0 ||
            (session?.doneSteps ?: emptyList()).contains(TopicStage.OVERVIEW.type)
    }

    private fun resolveExampleEntryStatus(
        items: List<TopicQuestionItemResponse>,
        session: Session?
    ): ExampleEntryStatus {
        if (items.isEmpty()) {
            return if (hasVisitedStage(session, TopicStage.EXAMPLE.type)) {
                ExampleEntryStatus.VIEWED_NO_ANSWER
            } else {
                ExampleEntryStatus.NOT_STARTED
            }
        }

        val statuses = items.map { item -> resolveQuestionEntryStatus(item, items) }
        return when {
            // Order matters. A mix of submitted and not-started items with no draft falls through
            // to VIEWED_NO_ANSWER.
            statuses.all { it == QuestionEntryStatus.SUBMITTED } -> ExampleEntryStatus.SUBMITTED
            statuses.any { it == QuestionEntryStatus.DRAFT } -> ExampleEntryStatus.DRAFT
            statuses.all { it == QuestionEntryStatus.NOT_STARTED } &&
                !hasVisitedStage(session, TopicStage.EXAMPLE.type) -> ExampleEntryStatus.NOT_STARTED
            else -> ExampleEntryStatus.VIEWED_NO_ANSWER
        }
    }

    private fun resolveVariantEntryStatus(
        items: List<TopicQuestionItemResponse>,
        session: Session?,
        reportGenerated: Boolean
    ): VariantEntryStatus {
        // A generated report marks variants completed, whatever the answers say.
        if (reportGenerated) return VariantEntryStatus.COMPLETED
        if (items.isEmpty()) {
            return if (hasVisitedStage(session, TopicStage.VARIANT.type)) {
                VariantEntryStatus.VIEWED_NO_ANSWER
            } else {
                VariantEntryStatus.NOT_STARTED
            }
        }

        val statuses = items.map { item -> resolveQuestionEntryStatus(item, items) }
        return when {
            statuses.all { it == QuestionEntryStatus.SUBMITTED } -> VariantEntryStatus.COMPLETED
            // Reached only when not every item is submitted, so any progress at all means PARTIAL.
            statuses.any { it == QuestionEntryStatus.SUBMITTED || it == QuestionEntryStatus.DRAFT } -> {
                VariantEntryStatus.PARTIAL
            }
            statuses.any { it == QuestionEntryStatus.VIEWED_NO_ANSWER } ||
                hasVisitedStage(session, TopicStage.VARIANT.type) -> VariantEntryStatus.VIEWED_NO_ANSWER
            else -> VariantEntryStatus.NOT_STARTED
        }
    }

    private fun hasVisitedStage(session: Session?, stage: String): Boolean {
        return (session?.doneSteps ?: emptyList()).contains(stage) || session?.curStep == stage
    }

    private fun resolveQuestionEntryStatus(
        item: TopicQuestionItemResponse,
        allItems: List<TopicQuestionItemResponse>
    ): QuestionEntryStatus {
        val answer = resolveAnswerForQuestion(item, allItems) ?: return QuestionEntryStatus.NOT_STARTED
        // A self-check or system result counts as submitted, whatever the payload holds.
        if (!answer.selfCheckResult.isNullOrBlank() || !answer.systemResult.isNullOrBlank()) {
            return QuestionEntryStatus.SUBMITTED
        }

        val payload = TopicTrainingAnswerPayloadMapper.resolvePayloadForQuestion(
            answer.answerContent,
            item.questionId
        ) ?: return QuestionEntryStatus.VIEWED_NO_ANSWER

        // A payload with sceneType 4 counts as submitted without checking its reply fields.
        if (payload.sceneType == 4) return QuestionEntryStatus.SUBMITTED

        val hasDraftText = payload.stemData?.stuReply?.isNotBlank() == true
        // A sub-answer counts as a draft if it has reply text or at least one photo.
        val hasDraftOption = payload.answers.any { subAnswer ->
            !subAnswer.stuReply.isNullOrBlank() || !subAnswer.photoStuReply.isNullOrEmpty()
        }
        return if (hasDraftText || hasDraftOption) {
            QuestionEntryStatus.DRAFT
        } else {
            QuestionEntryStatus.VIEWED_NO_ANSWER
        }
    }
}
