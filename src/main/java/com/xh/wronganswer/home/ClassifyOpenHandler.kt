package com.xh.wronganswer.home

import android.os.Bundle
import com.xh.common.util.ToastUtils
import com.xh.wronganswer.utils.openActivity

class ClassifyOpenHandler(private val activity:RoomActivity) :Function1<Any,Unit> {

    override fun invoke(p1: Any) {
        val list = activity.topicData?.noTagTopicInfoRes
        // Null topic data or an empty untagged list counts as zero, so only a toast shows.
        if ((list?.size?:0)>0) {

            activity.openActivity(
                ClassifyActivity::class.java,
                Bundle().apply {
                    putInt("taskId", activity.curTaskId)
                    putParcelable("info", activity.info)
                    putParcelableArrayList("tags", activity.tags)
                    // This is the same untagged list whose size was checked above.
                    putParcelableArrayList("list", activity.topicData?.noTagTopicInfoRes)
                },
                2
            )
        } else {
            ToastUtils.showBottomShort("暂时没有未分类题目")
        }
    }
}
