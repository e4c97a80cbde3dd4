package com.xh.wronganswer.home

import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xh.wronganswer.home.model.SelectItem
import com.xh.wronganswermodule.R

class SubjectSelectHandler(private val activity:RoomActivity) :Function2<SelectItem,Int,Unit> {

  override  fun invoke(item: SelectItem, index: Int) {
        activity.setSubjectSelectedIndex(index)
        // Only the text before the first space is shown; a name without spaces shows whole.
        activity.findViewById<TextView>(R.id.tvSubject).text=item.name.split(" ")[0]
        activity.findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = true
        // The id must be numeric, or toInt throws.
        activity.type= item.id.toInt()
        activity.getTopicList()
    }
}
