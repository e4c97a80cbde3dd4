package com.xh.wronganswer.home

import com.xh.wronganswer.errordetail.ui.QuestionOperateBean
import com.xh.wronganswer.home.model.TaskInfo

/**
 * Every flag starts false and every reference null, so a fresh state asks for nothing.
 */
class RoomState {
    var refreshTag = false
    var refreshTopic = false
    var topicInfo:QuestionOperateBean?=null
    var doSubmit = false
    var close=false
    var deleteTopicSuccess = false
    var doDelete = false
    /**
     * Starts at -1, outside any valid list position.
     */
    var deleteIndex = -1
    var refreshRoomInfo = false
    var refreshTaskInfo = false
    var refreshOneTopic = false
    var tagId:Int?=null
    var roomName:String?=null
    var taskInfo: TaskInfo?=null
}
