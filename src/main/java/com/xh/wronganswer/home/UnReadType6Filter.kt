package com.xh.wronganswer.home

import com.xh.wronganswer.home.model.UnReadMsg

/**
 * Holds no state, so one shared instance serves every filter call.
 */
object UnReadType6Filter : Function1<UnReadMsg,Boolean>{

    override fun invoke(msg: UnReadMsg): Boolean {
        return msg.type == 6
    }
}
