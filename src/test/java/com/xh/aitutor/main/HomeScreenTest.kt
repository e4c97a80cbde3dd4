/*
 * Drives MainActivity under Robolectric against the local server from StubServerRule, with a paid
 * subscription already cached. Before each test, startPaid saves the subscription, grants storage
 * permissions, builds the activity and waits until its input is enabled. Each test then clicks
 * views and checks the extras of the next started activity, read from the shadow's queue. The two
 * photo tests share takePhoto, which leaves the preview open. The last test checks the padding
 * that SystemUiController adds for the status bar.
 */
package com.xh.aitutor.main

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.xh.aitutor.R
import com.xh.aitutor.StubServerRule
import com.xh.aitutor.common.SystemUiController
import com.xh.aitutor.main.ui.MainActivity
import com.xh.aitutor.subscription.SubscriptionLocalStore
import com.xh.aitutor.subscription.SubscriptionRepository
import com.xh.aitutor.subscription.SubscriptionSnapshot
import com.xh.aitutor.topictraining.model.TopicStage
import com.xh.aitutor.topictraining.ui.TopicTrainingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule
    val server = StubServerRule()

    private lateinit var activity: MainActivity

    /** Test-only: the account is paid, cached as the gate caches a remote answer. */
    @Before
    fun startPaid() {
        val now = System.currentTimeMillis()
        // The snapshot's times are offsets from now, so the cached subscription has not run out
        // when the activity starts.
        SubscriptionLocalStore(RuntimeEnvironment.getApplication()).save(
            SubscriptionSnapshot(10001L, SubscriptionRepository.APP_SERVICE_ID, 1, now + 3_600_000, now, now + 600_000, "TEST")
        )
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // server.await keeps running the main looper and the server's answers until the input
        // turns enabled, and fails after its ten-second limit.
        server.await { activity.findViewById<View>(R.id.et_input).isEnabled }
    }

    @Test
    fun aTypedQuestionOpensTheTopicTrainingScreenWithIt() {
        activity.findViewById<View>(R.id.btn_send).performClick()
        // With the input empty, send starts nothing. nextStartedActivity also removes what it
        // returns, so later reads see only newer starts.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // The surrounding spaces are there to show that the sent text is trimmed.
        activity.findViewById<EditText>(R.id.et_input).setText("  什么是绝对值？ ")
        activity.findViewById<View>(R.id.btn_send).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TopicTrainingActivity::class.java.name, next.component!!.className)
        assertEquals("什么是绝对值？", next.getStringExtra("message_text"))
        // The default is true, so a false result shows the extra was actually written as false.
        assertFalse(next.getBooleanExtra("has_image", true))
        // The input is cleared after a send.
        assertEquals("", activity.findViewById<EditText>(R.id.et_input).text.toString())
    }

    @Test
    fun theTopicTrainingTileOpensTheSpecialMode() {
        activity.findViewById<View>(R.id.btn_topic_training).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TopicTrainingActivity::class.java.name, next.component!!.className)
        assertEquals(TopicStage.SPECIAL.type, next.getStringExtra("topicType"))
    }

    @Test
    fun aPhotoThenAQuickPickSendsThePickWithThePhoto() {
        takePhoto()
        // While a photo is previewed, the camera button is disabled.
        assertFalse(activity.findViewById<View>(R.id.iv_camera).isEnabled)
        val pick = activity.findViewById<TextView>(R.id.tv_pick_bt2)
        assertTrue(pick.isShown)

        pick.performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TopicTrainingActivity::class.java.name, next.component!!.className)
        assertEquals("讲讲解题思路", next.getStringExtra("message_text"))
        // The default here is false, so true proves the extra was set.
        assertTrue(next.getBooleanExtra("has_image", false))
        val photo = File(next.getStringExtra("image_uri")!!)
        // File.startsWith compares whole path components, so this holds only for a file inside the
        // app's files directory.
        assertTrue(photo.isFile && photo.startsWith(activity.filesDir))
    }

    @Test
    fun theCloseButtonDropsThePhotoAndItsQuickPicks() {
        takePhoto()
        activity.findViewById<View>(R.id.iv_close_preview).performClick()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.fl_image_preview).visibility)
        assertFalse(activity.findViewById<View>(R.id.tv_pick_bt1).isShown)
        assertTrue(activity.findViewById<View>(R.id.iv_camera).isEnabled)
    }

    @Test
    fun keepingTheStatusBarSpacePadsTheScreenBelowTheStatusBar() {
        val content = activity.findViewById<View>(android.R.id.content)
        val top = content.paddingTop
        val statusBar = activity.resources.getDimensionPixelSize(
            activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        )
        // A zero height would let the padding check below pass with no change at all, so it is
        // ruled out first.
        assertTrue(statusBar > 0)

        SystemUiController.hideNavigationBar(activity, keepStatusBarSpace = true)

        assertEquals(top + statusBar, content.paddingTop)
    }

    private fun takePhoto() {
        activity.findViewById<View>(R.id.iv_camera).performClick()
        // Runs pending main-looper work so the preview is shown before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<View>(R.id.fl_image_preview).isShown)
    }
}
