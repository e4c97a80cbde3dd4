package com.xh.wronganswer.home

import com.xh.wronganswer.home.model.SubmitInfo

class SubmitHandler(private val activity:RoomActivity):Function1<Any,Unit> {

   override fun invoke(count: Any) {
        // The argument must be an Int or the cast throws; nothing happens without a listener.
        HomeModel.submitListener?.onSubmit(activity, SubmitInfo(
            activity.roomId,
            activity.curTaskId,
            count as Int,
            activity.info.bookVersion,
            activity.info.stageId,
            activity.info.subjectId,
            activity.info.termId
        ))
    }
}
