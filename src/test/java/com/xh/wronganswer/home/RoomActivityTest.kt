/*
 * Covers RoomActivity and the handlers it calls, against the server held by StubServerRule.
 * openRoom grants storage permissions, opens room 1 for a given taskId and waits until topicData
 * is loaded. Tests then invoke StudentSelectHandler, ClassifyOpenHandler or TaskInfoHandler on the
 * room. They read back the rvTopic rows, the refresh spinner, the next started activity or the
 * latest toast. Task 1's room has untagged topics and task 2's has none. The last test checks the
 * manifest entries of three screens.
 */
package com.xh.wronganswer.home

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xh.aitutor.StubServerRule
import com.xh.wronganswer.errordetail.ui.SelectUploadActivity
import com.xh.wronganswer.home.model.ResTopic
import com.xh.wronganswer.home.model.SelectItem
import com.xh.wronganswer.home.model.TaskInfo
import com.xh.wronganswermodule.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RoomActivityTest {

    @get:Rule
    val server = StubServerRule()

    /** Storage granted, so the app's permission request starts no screen of its own. */
    private fun openRoom(taskId: Int): RoomActivity {
        // Permissions are granted before the activity is built, so its request finds them already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val intent = Intent(RuntimeEnvironment.getApplication(), RoomActivity::class.java)
            .putExtra("roomId", 1).putExtra("taskId", taskId)
        val room = Robolectric.buildActivity(RoomActivity::class.java, intent).setup().get()
        // topicData stays null until the first load answers, so this wait marks the room as ready.
        server.await { room.topicData != null }
        return room
    }

    private fun rows(room: RoomActivity): List<String> {
        val list = room.findViewById<RecyclerView>(R.id.rvTopic)
        // Only attached children are read, and each must be a TextView, or the cast fails.
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun refreshing(room: RoomActivity) = room.findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing

    @Test
    fun aStudentPickedReloadsTheRoomWithOnlyThatStudentsTopics() {
        val room = openRoom(1)
        // Task 1's room starts with five topics.
        assertEquals(5, rows(room).size)

        // The handler is invoked as a function with the picked item and a second argument of 1.
        StudentSelectHandler(room)(SelectItem("李明 2001", "2001"), 1)
        // The reload counts as finished once the spinner stops.
        server.await { !refreshing(room) }

        assertEquals(listOf("有理数的加法 第3题（1）", "一般现在时 第5题", "合并同类项 第1题"), rows(room))
        // The label shows only the name part of the item's text, without the id after the space.
        assertEquals("李明", room.findViewById<TextView>(R.id.tvStudent).text.toString())
    }

    @Test
    fun theClassifyHandlerOpensTheRoomsUntaggedTopics() {
        val room = openRoom(1)
        ClassifyOpenHandler(room)(Unit)

        // nextStartedActivity returns the intent the handler started.
        val next = shadowOf(room).nextStartedActivity
        assertEquals(ClassifyActivity::class.java.name, next.component!!.className)
        // The classify screen receives the room's task id.
        assertEquals(1, next.getIntExtra("taskId", 0))
        val list = next.getParcelableArrayListExtra<ResTopic.TopicInfo>("list")!!
        // Only the untagged topics are passed, three of them, in room order.
        assertEquals(listOf("绝对值 第2题", "名词复数 第1题", "合并同类项 第1题"), list.map { it.title })
    }

    @Test
    fun withNoUntaggedTopicsTheClassifyHandlerOnlyToasts() {
        // Task 2's room has no untagged topics.
        val room = openRoom(2)
        ClassifyOpenHandler(room)(Unit)

        assertNull(shadowOf(room).nextStartedActivity)
        // The toast uses a custom TextView, so its text is read from the view.
        assertEquals("暂时没有未分类题目", (ShadowToast.getLatestToast().view as TextView).text.toString())
    }

    @Test
    fun aFailedReloadEndsThePullToRefreshAndKeepsTheRows() {
        val room = openRoom(1)
        // Stopping the server makes the next reload fail.
        server.server.stop()

        // TaskInfo(2) asks the room to reload.
        TaskInfoHandler(room)(TaskInfo(2))
        // Even when the reload fails, the spinner must stop.
        server.await { !refreshing(room) }

        // The rows from the first load stay in place.
        assertEquals(5, rows(room).size)
    }

    @Test
    fun theRoomScreensAreDeclaredAndNotExported() {
        val packages = RuntimeEnvironment.getApplication().packageManager
        for (screen in listOf(RoomActivity::class.java, ClassifyActivity::class.java, SelectUploadActivity::class.java)) {
            // getActivityInfo throws if the screen is not declared in the manifest, so this also
            // checks the declaration.
            val info = packages.getActivityInfo(ComponentName(RuntimeEnvironment.getApplication(), screen), 0)
            // The screen's class name is the assertion message, so a failure names the exported
            // screen.
            assertFalse(screen.name, info.exported)
        }
    }
}
