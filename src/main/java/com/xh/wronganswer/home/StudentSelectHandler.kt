package com.xh.wronganswer.home

import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xh.wronganswer.home.model.SelectItem
import com.xh.wronganswermodule.R

class StudentSelectHandler(private val activity:RoomActivity) :Function2<SelectItem,Int,Unit> {

    override fun invoke(item: SelectItem, index: Int) {
        activity.setStuSelectedIndex(index)
        activity.findViewById<TextView>(R.id.tvStudent).text=item.name.split(" ")[0]
        activity.findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = true
        // An empty id clears the student filter by setting stuId to null.
        when {
            item.id.isEmpty() -> {
                activity.stuId=null
                activity.getTopicList()
            }
            else -> {
                // Any other id must parse as an integer, or parseInt throws.
                activity.stuId = Integer.parseInt(item.id)
                activity.getTopicList()
            }
        }
    }
}
