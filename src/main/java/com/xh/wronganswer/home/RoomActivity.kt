package com.xh.wronganswer.home

import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xh.android.bean.RequestFailBean
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.wronganswer.home.model.ResTopic
import com.xh.wronganswer.home.model.RoomInfo
import com.xh.wronganswer.home.model.TaskInfo
import com.xh.wronganswermodule.R

/**
 * A wrong-answer room: its topics for the current task, filtered by student and subject. The
 * handlers in this package act on it. The room comes in through the intent extras roomId,
 * taskId, info and tags; its topicData is loaded from the server.
 */
class RoomActivity : AppCompatActivity() {

    var roomId: Int = 0
    var curTaskId: Int = 0
    var info: RoomInfo = RoomInfo("", 0, 0, 0)
    var tags: ArrayList<Parcelable>? = null
    var topicData: ResTopic? = null

    /** Student filter; null means every student. */
    var stuId: Int? = null

    /** Subject filter. */
    var type: Int = 0

    val adapter = RoomTopicAdapter()

    private val model = RoomTopicModel()

    private var stuIndex = 0
    private var subjectIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room)
        roomId = intent.getIntExtra("roomId", 0)
        curTaskId = intent.getIntExtra("taskId", 0)
        intent.getParcelableExtra<RoomInfo>("info")?.let { info = it }
        tags = intent.getParcelableArrayListExtra("tags")
        findViewById<RecyclerView>(R.id.rvTopic).apply {
            layoutManager = LinearLayoutManager(this@RoomActivity)
            adapter = this@RoomActivity.adapter
        }
        findViewById<SwipeRefreshLayout>(R.id.refreshView).setOnRefreshListener { getTopicList() }
        getTopicList()
    }

    fun setStuSelectedIndex(index: Int) {
        stuIndex = index
    }

    fun setSubjectSelectedIndex(index: Int) {
        subjectIndex = index
    }

    /** Switches to another task of the room and reloads its topics. */
    fun setTask(task: TaskInfo) {
        curTaskId = task.taskId
        getTopicList()
    }

    /**
     * Loads the room's topics for the current task, student and subject, shows them and ends the
     * pull-to-refresh; a failed request only ends the pull-to-refresh.
     */
    fun getTopicList() {
        model.getTopicList(roomId, curTaskId, stuId, type, object : AbstractOnApiListener<ResTopic>() {
            override fun onSuccess(data: ResTopic?) {
                topicData = data
                adapter.setList(data?.topicInfoRes)
                findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = false
            }

            override fun onError(bean: RequestFailBean?) {
                findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = false
            }
        })
    }
}
