package com.xh.wronganswer.home

import com.xh.wronganswer.home.model.UnReadMsg

class UnReadTypeFilter(private val pair: Pair<Long, Int>) : Function1<UnReadMsg, Boolean> {

    override fun invoke(msg: UnReadMsg): Boolean {
        // Only the Int half of the pair is compared; the Long half is ignored.
        return msg.type == pair.second
    }
}
