package com.xh.wronganswer.home

import com.xh.common.util.ContextMessage
import com.xh.wronganswer.base.CommonConstant
import com.xh.wronganswer.home.model.ResTopic

class RemoveReadMessagesHandler(private val item:ResTopic.TopicInfo,private val activity:RoomActivity,private val position:Int) :Function1<Any,Unit> {

    override fun invoke(p1: Any) {
        // Drops only type 6 messages; a null list skips removal, but the row still updates.
        item.unreadMessageRes?.removeAll(UnReadType6Filter)
        activity.adapter.setData(position, item)
        ContextMessage.sendMsg(CommonConstant.ACTION_REFRESH_ROOM_LIST,null)
    }
}
