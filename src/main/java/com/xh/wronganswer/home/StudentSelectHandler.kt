package com.xh.wronganswer.home

import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xh.wronganswer.home.model.SelectItem
import com.xh.wronganswermodule.R

class StudentSelectHandler(private val activity:RoomActivity) :Function2<SelectItem,Int,Unit> {

    override fun invoke(p1: SelectItem, p2: Int) {
        activity.setStuSelectedIndex(p2)
        activity.findViewById<TextView>(R.id.tvStudent).text=p1.name.split(" ")[0]
        activity.findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = true
        // An empty id clears the student filter by setting stuId to null.
        when {
            p1.id.isEmpty() -> {
                activity.stuId=null
                activity.getTopicList()
            }
            else -> {
                // Any other id must parse as an integer, or parseInt throws.
                activity.stuId = Integer.parseInt(p1.id)
                activity.getTopicList()
            }
        }
    }
}
