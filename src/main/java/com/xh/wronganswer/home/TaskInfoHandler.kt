package com.xh.wronganswer.home

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xh.wronganswer.home.model.TaskInfo
import com.xh.wronganswermodule.R

class TaskInfoHandler(private val activity:RoomActivity):Function1<TaskInfo?,Unit> {

    override fun invoke(taskInfo: TaskInfo?) {
        taskInfo?.let {
            // A null task, or the task already shown, leaves the screen alone and starts no
            // refresh.
            if (it.taskId != activity.curTaskId) {
                activity.findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = true
                activity.setTask(it)
            }
        }
    }
}
