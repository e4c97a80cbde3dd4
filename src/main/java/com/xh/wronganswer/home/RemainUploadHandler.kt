package com.xh.wronganswer.home

import android.content.Intent
import android.util.Log
import com.xh.common.util.ToastUtils
import com.xh.wronganswer.errordetail.ui.SelectUploadActivity

class RemainUploadHandler(private val activity:RoomActivity) : Function1<Int, Unit> {

    override fun invoke(remainUploadNum: Int) {
        Log.d("getRemainUploadNum", "setTask: 老师此任务还能传几道题啊$remainUploadNum")
        // A count of zero or below only shows the limit toast and opens nothing.
        if (remainUploadNum > 0) {
            val intent = Intent(activity, SelectUploadActivity::class.java)
            intent.putExtra("answerRoomId", activity.roomId)
            // The task id is sent as a Long, so the reader must fetch it as one.
            intent.putExtra("taskId", activity.curTaskId.toLong())
            intent.putExtra("remain_max_upload_num", remainUploadNum) //还能传多少
            activity.startActivity(intent)
        } else {
            ToastUtils.showShort("您的传题数量已达上限！")
        }
    }
}
