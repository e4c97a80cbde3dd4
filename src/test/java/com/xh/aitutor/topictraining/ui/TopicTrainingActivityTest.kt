/*
 * Drives TopicTrainingActivity under Robolectric against the server held by StubServerRule, opened
 * the two ways the home screen opens it: from the training tile with a topicType extra, or with a
 * question text and photo path. Each test builds the activity through open, waits with
 * server.await for results that arrive asynchronously, and then reads state back. State comes from
 * the activity's public fields (currentSessionId, selectedTopic, curStep, chatFragment,
 * exerciseFragment) and from views found by id. The helpers at the bottom find knowledge-tree rows
 * by their name text and flatten a view tree into its TextView strings. Two tests point the
 * aitutor.server.url system property at an unreachable port to force network failures.
 */
package com.xh.aitutor.topictraining.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.xh.aitutor.R
import com.xh.aitutor.StubServerRule
import com.xh.aitutor.subscription.SubscriptionGateController
import com.xh.aitutor.topictraining.model.TopicStage
import com.xh.aitutor.topictraining.model.TopicTrainingResourceModel
import com.xh.aitutor.topictraining.model.TopicTrainingSubmitAnswerRequest
import com.xh.android.bean.RequestFailBean
import com.xh.common.manager.UserManager
import com.xh.common.networkapi.listener.AbstractOnApiListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import java.io.File

/** The topic-training screen as the home screen opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TopicTrainingActivityTest {

    /**
     * The rule serves every HTTP call the activity makes, and server.await follows each action
     * whose result comes back asynchronously.
     */
    @get:Rule
    val server = StubServerRule()

    /**
     * Robolectric's application is used to build intents and to reach string resources and the
     * cache directory.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the screen from the "专项训练" tile and waits for the first topic's session. */
    private fun openFromTile(): TopicTrainingActivity {
        // Passing TopicStage.SPECIAL.type as topicType opens the training path with the knowledge
        // tree. The free-chat test omits it and gets no tree.
        val activity = open { putExtra("topicType", TopicStage.SPECIAL.type) }
        // currentSessionId stays 0 while there is no session (the free-chat test asserts 0), so a
        // positive value marks the first topic's session as loaded.
        server.await { activity.currentSessionId > 0 }
        return activity
    }

    private fun open(extras: Intent.() -> Unit): TopicTrainingActivity {
        // extras is a receiver lambda, so callers write putExtra calls straight onto the intent.
        val intent = Intent(app, TopicTrainingActivity::class.java).apply(extras)
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist before the test touches them.
        return Robolectric.buildActivity(TopicTrainingActivity::class.java, intent).setup().get()
    }

    @Test
    fun theTrainingTileLoadsTheTreeAndEachPickedTopicGetsItsOwnSessionBack() {
        val activity = openFromTile()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_knowledge_tree_panel).visibility)
        assertEquals("t101", activity.selectedTopic!!.catalogId)
        assertEquals("有理数的加法", chatTopicName(activity))
        assertTrue(texts(chatList(activity)).contains("有理数的加法"))
        // The first topic's session id is kept so the test can compare it after switching away and
        // back.
        val first = activity.currentSessionId

        clickTreeRow(activity, "绝对值")
        // Both conditions are awaited: the selection has moved to t102 and a session id is present
        // for it.
        server.await { activity.selectedTopic?.catalogId == "t102" && activity.currentSessionId > 0 }
        // A different topic gets a different session.
        assertNotEquals(first, activity.currentSessionId)
        assertEquals("绝对值", chatTopicName(activity))

        clickTreeRow(activity, "有理数的加法")
        server.await { activity.selectedTopic?.catalogId == "t101" && activity.currentSessionId > 0 }
        // Going back to t101 yields the very session it had before, not a new one.
        assertEquals(first, activity.currentSessionId)
    }

    @Test
    fun theOverviewStageShowsTheTopicsOverviewInTheExercisePaneAndCanBeOpenedAgainAfterAFailedLoad() {
        val activity = openFromTile()
        // The current URL is saved so the overview can be reloaded against the working server once
        // the failure has been seen.
        val serverUrl = System.getProperty("aitutor.server.url")
        // Port 1 on loopback is expected to refuse connections, so the next overview request
        // fails.
        System.setProperty("aitutor.server.url", "http://127.0.0.1:1")
        // The chat fragment's overview stage button starts the request that is meant to fail.
        chatView(activity).findViewById<View>(R.id.tv_stage_overview).performClick()
        server.await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.topic_training_chat_topic_load_failed) }

        // Once the URL is restored, the same overview can be requested again and this time
        // succeed.
        System.setProperty("aitutor.server.url", serverUrl)
        // the topic card's overview row
        chatList(activity).findViewById<View>(R.id.tv_entry_overview).performClick()
        // The overview is shown in a WebView inside the exercise fragment, not in the chat.
        val web = activity.exerciseFragment!!.requireView().findViewById<WebView>(R.id.web_overview)
        // the pane starts on an empty overview, so wait for the topic's own text
        server.await { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("同号两数相加") == true }
        // curStep switching to the OVERVIEW type shows the stage opened after the earlier failure.
        assertEquals(TopicStage.OVERVIEW.type, activity.curStep)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_exercise).visibility)
    }

    @Test
    fun aQuestionWithAPhotoFromHomeIsListedOnceThePhotoIsUploaded() {
        // A real 8×8 PNG is written so that the upload has a decodable image to send.
        val photo = File(app.cacheDir, "question.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = open {
            putExtra("message_text", "这道题怎么做？")
            putExtra("has_image", true)
            putExtra("image_uri", photo.path)
        }
        // The listed message is a line with the image marker followed by the text. It is awaited
        // because it only appears after the upload completes.
        server.await { texts(chatList(activity)).contains("[图片×1]\n这道题怎么做？") }
        // a question from home is free chat: no topic, no tree, no exercise pane
        assertEquals(0, activity.currentSessionId)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_knowledge_tree_panel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_exercise).visibility)
    }

    @Test
    fun aQuestionWhosePhotoFailsToUploadStaysInTheInputToSendAgain() {
        // Three bytes are not a valid image, but the unreachable URL set next makes the upload
        // fail anyway.
        val photo = File(app.cacheDir, "question.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The URL is set before open, so even the first upload the screen attempts fails.
        System.setProperty("aitutor.server.url", "http://127.0.0.1:1")
        val activity = open {
            putExtra("message_text", "这道题怎么做？")
            putExtra("has_image", true)
            putExtra("image_uri", photo.path)
        }
        val input = chatView(activity).findViewById<EditText>(R.id.et_chat_input)
        // On failure the text is put back into the chat input.
        server.await { input.text.toString() == "这道题怎么做？" }
        // The message is also absent from the chat list, so the failed question was never listed.
        assertFalse(texts(chatList(activity)).any { it.contains("这道题怎么做？") })
    }

    @Test
    fun aTopicShowsInProgressInTheTreeOnceItsSessionHasWorkOnTheServer() {
        val activity = openFromTile()
        // Before any work is done, the topic carries the initial mastery tag.
        assertEquals("待学", masteryTag(activity, "有理数的加法"))

        // the answer the exercise pane sends for the topic's first example question
        var submitted = false
        // The answer is submitted directly through the model, with the request the exercise pane
        // would send for example question q10101 of the current session.
        TopicTrainingResourceModel().submitAnswer(
            UserManager.getInstance().userId, activity.currentSessionId, "q10101",
            TopicTrainingSubmitAnswerRequest(question_type = "example", answer_content = "{\"answers\":[]}", check_type = 1, answer_duration = 5),
            object : AbstractOnApiListener<Any>() {
                // Only a success sets the flag. onError does nothing, so a failed submission
                // leaves submitted false and the wait below never sees it set.
                override fun onSuccess(data: Any?) { submitted = true }
                override fun onError(fail: RequestFailBean?) = Unit
            })
        server.await { submitted }

        // closing and opening the tree reloads it
        activity.findViewById<View>(R.id.iv_toggle_knowledge_tree).performClick()
        // The first click closes the tree and the second opens it again, and reopening is what
        // reloads the mastery tags.
        activity.findViewById<View>(R.id.iv_toggle_knowledge_tree).performClick()
        // The worked topic's tag changes once the server has the answer.
        server.await { masteryTag(activity, "有理数的加法") == "进行中" }
        // The other topic keeps its initial tag, because progress is tracked per topic.
        assertEquals("待学", masteryTag(activity, "绝对值"))
    }

    @Test
    fun aSubscriptionDenialFreezesTrainingAndTheChatDraftComesBackOnTheNextOpen() {
        val activity = openFromTile()
        // This is the draft expected to survive the subscription freeze.
        chatView(activity).findViewById<EditText>(R.id.et_chat_input).setText("负数加负数得什么？")

        // the check the subscription monitor runs while the screen is in use; the billing stand-in answers unpaid
        SubscriptionGateController.getInstance(app).performRuntimeCheck(activity)
        // The gate's answer arrives asynchronously, so the test waits until its dialog is showing.
        server.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // The gate message tells the user the draft was kept.
        assertTrue(dialog.findViewById<TextView>(R.id.tv_gate_message).text.contains("已为你暂存"))
        val now = SystemClock.uptimeMillis()
        // dispatchTouchEvent returning true means the touch was consumed while training is frozen.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0)))
        activity.onBackPressed()
        // Back is swallowed too: the activity is not finishing.
        assertFalse(activity.isFinishing)
        dialog.dismiss()

        // A fresh activity is opened from the tile, and its input must hold the draft from the
        // frozen one.
        val next = openFromTile()
        assertEquals("负数加负数得什么？", chatView(next).findViewById<EditText>(R.id.et_chat_input).text.toString())
    }

    /**
     * chatFragment must be non-null here. The !! fails the test if the chat pane was never added.
     */
    private fun chatView(activity: TopicTrainingActivity): View = activity.chatFragment!!.requireView()

    private fun chatList(activity: TopicTrainingActivity): View = chatView(activity).findViewById(R.id.rv_chat_messages)

    private fun chatTopicName(activity: TopicTrainingActivity) =
        chatView(activity).findViewById<TextView>(R.id.tv_chat_topic_name).text.toString()

    /**
     * Only rows currently attached as children of the tree's RecyclerView are searched. first
     * throws NoSuchElementException when no attached row has that name.
     */
    private fun treeRow(activity: TopicTrainingActivity, name: String): View {
        val tree = activity.findViewById<ViewGroup>(R.id.rv_knowledge_tree)
        return (0 until tree.childCount).map { tree.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_knowledge_name).text.toString() == name }
    }

    private fun clickTreeRow(activity: TopicTrainingActivity, name: String) {
        // The click goes to the inner ll_knowledge_item view, which is the clickable part of the
        // row, not the row root.
        treeRow(activity, name).findViewById<View>(R.id.ll_knowledge_item).performClick()
    }

    /**
     * The tag text is read from the row found by name, so its position in the tree does not
     * matter.
     */
    private fun masteryTag(activity: TopicTrainingActivity, name: String) =
        treeRow(activity, name).findViewById<TextView>(R.id.tv_mastery).text.toString()

    /**
     * Depth-first, children in index order. An EditText counts as a TextView, so input text is
     * collected too. Views that are neither a TextView nor a ViewGroup contribute nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
