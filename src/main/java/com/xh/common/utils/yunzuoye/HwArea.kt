package com.xh.common.utils.yunzuoye

/**
 * The area of a question a handwriting record was written in. [value] is the area's part of a
 * record key (see HwUtils.getKey).
 */
enum class HwArea(val value: Int) {
    ANSWER(1)
}
