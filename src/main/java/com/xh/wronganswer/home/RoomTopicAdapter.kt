package com.xh.wronganswer.home

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xh.wronganswer.home.model.ResTopic

/**
 * One row per topic: its title and, when there are any, the number of unread messages.
 */
class RoomTopicAdapter : RecyclerView.Adapter<RoomTopicAdapter.Holder>() {

    private val items = mutableListOf<ResTopic.TopicInfo>()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun setList(list: List<ResTopic.TopicInfo>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    /** Replaces the topic at index and redraws that row. */
    fun setData(index: Int, item: ResTopic.TopicInfo) {
        if (index !in items.indices) return
        items[index] = item
        notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val text = TextView(parent.context)
        text.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val padding = (16 * parent.resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        return Holder(text)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val unread = item.unreadMessageRes?.size ?: 0
        holder.text.text = if (unread > 0) "${item.title.orEmpty()}（$unread）" else item.title.orEmpty()
    }

    override fun getItemCount(): Int = items.size
}
