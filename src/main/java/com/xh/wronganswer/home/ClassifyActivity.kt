package com.xh.wronganswer.home

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xh.wronganswer.home.model.ResTopic

/**
 * Lists the room's untagged topics (extra "list") for the task in extra "taskId", so they can be
 * given a tag from extra "tags".
 */
class ClassifyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val topicAdapter = RoomTopicAdapter()
        setContentView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ClassifyActivity)
            adapter = topicAdapter
        })
        topicAdapter.setList(intent.getParcelableArrayListExtra<ResTopic.TopicInfo>("list"))
    }
}
