package com.xh.wronganswer.home

import com.xh.common.networkapi.BaseBrushApiImpl
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.wronganswer.home.model.ResTopic

class RoomTopicModel : BaseBrushApiImpl() {

    /**
     * The room's topics for a task, with the untagged ones apart. A null stuId leaves the student
     * out of the query, so every student's topics come back.
     */
    fun getTopicList(roomId: Int, taskId: Int, stuId: Int?, type: Int, listener: AbstractOnApiListener<ResTopic>) {
        val params = hashMapOf("taskId" to taskId.toString(), "type" to type.toString())
        stuId?.let { params["stuId"] = it.toString() }
        getRequest("DA301011", "/api/v1/rooms/$roomId/topics", params, listener)
    }
}
