package com.xh.aitutor

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.xh.aitutor.main.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @get:Rule
    val server = StubServerRule()

    @Test
    fun theLauncherShowsTheHomeScreenLockedBehindTheUnpaidSubscriptionGate() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is GqApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(texts(activity.findViewById(R.id.btn_topic_training)).contains("专项训练"))

        server.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("暂未开通学习服务", dialog.findViewById<TextView>(R.id.tv_gate_title).text.toString())
        assertFalse(activity.findViewById<View>(R.id.btn_topic_training).isEnabled)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
