/*
 * Stand-in for the maker's handwriting tool library (com.xh.handwritingtool): the settings the tool
 * bar hands to its observers. selectToolIndex 0 is the pen, 1 the eraser; penColorRes is a colour
 * value (-1: leave unchanged); penSize is in pixels (0 or less: leave unchanged); a null draw type
 * means free-hand.
 */
package com.xh.handwritingtool.bean

data class HandWritingToolMoreConfig(
    var selectToolIndex: Int = 0,
    var drawGraphicsType: Int? = null,
    var drawLineType: Int? = null,
    var penColorRes: Int? = null,
    var penSize: Float? = null
)
