package com.xh.wronganswer.home

import android.app.Activity
import com.xh.wronganswer.home.model.SubmitInfo

/**
 * Hooks the host app sets for the wrong-answer room. With no submitListener a submit does nothing.
 */
object HomeModel {

    interface SubmitListener {
        fun onSubmit(activity: Activity, info: SubmitInfo)
    }

    var submitListener: SubmitListener? = null
}
