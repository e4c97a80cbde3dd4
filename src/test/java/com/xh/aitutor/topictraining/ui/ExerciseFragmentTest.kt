/*
 * Drives TopicTrainingActivity's exercise pane under Robolectric against the local server. Each
 * test opens the screen through open(), which waits for a session on topic t101. It then switches
 * to a learning stage, clicks or draws on the pane, and waits with server.await for the views or
 * the server's stored state to change. The helpers read shown texts and card labels from the view
 * tree, build stylus events, and read t101 back through TopicTrainingResourceModel.
 */
package com.xh.aitutor.topictraining.ui

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.xh.aitutor.R
import com.xh.aitutor.StubServerRule
import com.xh.aitutor.topictraining.model.AnswerSummaryResponse
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.TopicDetailItemResponse
import com.xh.aitutor.topictraining.model.TopicStage
import com.xh.aitutor.topictraining.model.TopicTrainingAnswerPayloadMapper
import com.xh.aitutor.topictraining.model.TopicTrainingResourceModel
import com.xh.aitutor.topictraining.model.TopicTrainingSubmitAnswerRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration

/** The exercise pane's jobs, driven through the topic-training screen against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ExerciseFragmentTest {

    @get:Rule
    val server = StubServerRule()

    /**
     * Used directly by the tests to seed and read the server's answers, apart from the activity's
     * own calls.
     */
    private val model = TopicTrainingResourceModel()

    /** Opens the screen in free mode: the knowledge tree picks the first topic, t101, and a session is created. */
    private fun open(): TopicTrainingActivity {
        val start = Intent(RuntimeEnvironment.getApplication(), TopicTrainingActivity::class.java)
            .putExtra("topicType", TopicStage.SPECIAL.type)
        val activity = Robolectric.buildActivity(TopicTrainingActivity::class.java, start).setup().get()
        // A positive session id shows the server has answered the session request.
        server.await { activity.currentSessionId > 0 }
        assertEquals("t101", activity.selectedTopic!!.catalogId)
        return activity
    }

    /**
     * Both the fragment reference and requireView throw if the pane is not created yet, so this is
     * read only after open().
     */
    private val TopicTrainingActivity.pane: View get() = exerciseFragment!!.requireView()

    /** The pane starts on an empty overview: waits for t101's own overview text. */
    private fun awaitOverview(activity: TopicTrainingActivity) = server.await {
        // The shadow records the last data passed to loadDataWithBaseURL. The null-safe chain with
        // == true keeps waiting while nothing has been loaded.
        shadowOf(activity.pane.findViewById<WebView>(R.id.web_overview)).lastLoadDataWithBaseURL?.data?.contains("同号两数相加") == true
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * isShown is false when the view or any ancestor is hidden, so hidden subtrees add nothing.
     * Texts are trimmed before they are compared.
     */
    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().trim())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun cardLabels(pane: View): List<String> {
        val cards = pane.findViewById<ViewGroup>(R.id.layout_variant_answer_card)
        // Each card's label is its content description, listed in card order.
        return (0 until cards.childCount).map { cards.getChildAt(it).contentDescription.toString() }
    }

    /**
     * Searches depth-first and returns the first EditText found, or null if there is none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    private fun stylus(action: Int, x: Float, y: Float): MotionEvent {
        val pointer = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_STYLUS }
        val at = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f }
        // One pointer with the stylus tool type and full pressure. Times, meta state, buttons,
        // device, edge flags, source and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(0, 0, action, 1, arrayOf(pointer), arrayOf(at), 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    private fun serverTopic(): TopicDetailItemResponse =
        server.call<List<TopicDetailItemResponse>> { model.getTopicDetail("math7a", "t101", it) }.data!!.single()

    /**
     * Null while the server holds no answer for the question.
     */
    private fun serverAnswer(questionId: String): AnswerSummaryResponse? =
        serverTopic().questions.single { it.questionId == questionId }.answer

    @Test
    fun theExampleStageShowsTheTopicsExampleQuestion() {
        val activity = open()
        activity.openLearningStage(LearningStage.EXAMPLE, EntryExampleAction(activity))

        server.await { shownTexts(activity.pane).contains("计算：(-3)+(+5)+(-7)") }
        // The exercise container is visible once a stage is opened.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_exercise).visibility)
        assertEquals("典型例题", activity.pane.text(R.id.tv_stage_title))
        // a written question is checked by the student before it is submitted
        assertEquals("核对", activity.pane.text(R.id.tv_submit))
        assertTrue(activity.pane.findViewById<View>(R.id.tv_solution_step).isShown)
    }

    @Test
    fun aChoiceAnswerIsSubmittedOnlyWhenGivenComesBackFromTheServerAndIsResetByRedo() {
        val activity = open()
        activity.openLearningStage(LearningStage.VARIANT, EntryVariantAction(activity))
        val submit = activity.pane.findViewById<TextView>(R.id.tv_submit)
        // the first variant of t101 is the choice question q10102
        server.await { shownTexts(activity.pane).any { it.startsWith("下列计算正确的是") } && submit.isShown }
        assertEquals("提交", submit.text.toString())

        submit.performClick()
        // Submitting with no answer is refused with this toast.
        assertEquals("请先完成作答再提交", ShadowToast.getTextOfLatestToast())

        findEditText(activity.pane.findViewById(R.id.topic_training_question_view))!!.setText("B")
        // The working URL is kept so it can be restored after the failing attempt.
        val serverUrl = System.getProperty("aitutor.server.url")
        // A loopback port that does not answer makes the next submit fail.
        System.setProperty("aitutor.server.url", "http://127.0.0.1:1")
        submit.performClick()
        // The button is disabled as soon as the submit starts, before any answer arrives.
        assertFalse(submit.isEnabled)
        // a submit that fails leaves the question open for another try
        server.await { submit.isEnabled }
        assertEquals("提交", submit.text.toString())

        System.setProperty("aitutor.server.url", serverUrl)
        submit.performClick()
        server.await { submit.text.toString() == "重做" }
        val answer = serverAnswer("q10102")!!
        // The server counts this as the first attempt and grades B correct.
        assertEquals(1, answer.attemptIndex)
        assertEquals("correct", answer.systemResult)
        // The stored answer content is the mapper's JSON, and resolving it by question id gives
        // back the typed reply.
        val payload = TopicTrainingAnswerPayloadMapper.resolvePayloadForQuestion(answer.answerContent, "q10102")
        assertEquals("B", payload!!.answers.single().stuReply)

        // 重做 clears the answer here and on the server
        submit.performClick()
        assertEquals("提交", submit.text.toString())
        // The server's state is polled until the answer is gone.
        server.await { serverAnswer("q10102") == null }
    }

    @Test
    fun theVariantAnswerCardShowsEachVariantWithItsStatus() {
        val activity = open()
        // an earlier, wrong answer to the second variant (the composite q10103) is on the server
        server.call<Any> {
            model.submitAnswer(
                "10001", activity.currentSessionId, "q10103",
                TopicTrainingSubmitAnswerRequest("variant", "{}", check_type = 1, client_result = "incorrect"), it
            )
        }
        activity.openLearningStage(LearningStage.VARIANT, EntryVariantAction(activity))
        // Waits until both variant cards are built.
        server.await { cardLabels(activity.pane).size == 2 }
        assertEquals("第2题，错误", cardLabels(activity.pane)[1])

        // a card leads to its variant; the variant left unanswered counts as skipped
        activity.pane.findViewById<ViewGroup>(R.id.layout_variant_answer_card).getChildAt(1).performClick()
        server.await { shownTexts(activity.pane).any { it.startsWith("某日早晨气温") } }
        // The second card keeps its server status after being opened.
        assertEquals(listOf("第1题，已跳过", "第2题，错误"), cardLabels(activity.pane))
    }

    @Test
    fun theReportTabUploadsTheOverviewNoteAndTimeThenShowsTheGeneratedReport() {
        val activity = open()
        activity.openLearningStage(LearningStage.OVERVIEW, EntryOverviewAction(activity))
        awaitOverview(activity)
        val note = activity.pane.findViewById<View>(R.id.overview_handwriting_view)
        // One stylus stroke on the overview note, from (10,10) to (40,30).
        note.dispatchTouchEvent(stylus(MotionEvent.ACTION_DOWN, 10f, 10f))
        note.dispatchTouchEvent(stylus(MotionEvent.ACTION_MOVE, 40f, 30f))
        note.dispatchTouchEvent(stylus(MotionEvent.ACTION_UP, 40f, 30f))
        // Advances the main looper's clock by seven seconds, which becomes the 7秒 total on the
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))

        activity.pane.findViewById<View>(R.id.tab_report).performClick()
        // The report appears in a dialog once the server answers.
        server.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val report = ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content)
        assertEquals("有理数的加法", report.text(R.id.tv_report_topic_title))
        assertEquals("7秒", report.text(R.id.tv_report_total_duration))
        assertEquals("已完成", report.text(R.id.tv_report_overview_status))
        // Opening the report moves the activity's current step to the report stage.
        assertEquals(TopicStage.REPORT.type, activity.curStep)
        val noteUrl = serverTopic().overviewNoteUrl!!
        // The note was uploaded: its URL on the server returns a file that contains the stroke's
        // coordinates.
        assertTrue(URL(noteUrl).readText().contains("10,10,40,30"))
    }

    @Test
    fun leavingTheOverviewReportsTheTimeSpentOnIt() {
        val activity = open()
        activity.openLearningStage(LearningStage.OVERVIEW, EntryOverviewAction(activity))
        awaitOverview(activity)
        // Five seconds on the looper clock count as time spent on the overview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        activity.pane.findViewById<View>(R.id.tab_example).performClick()
        // Leaving for the example tab sends the time, and the server stores it as 5 seconds.
        server.await { serverTopic().session?.overviewTimeSeconds == 5 }
    }
}
