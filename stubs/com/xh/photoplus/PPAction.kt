/*
 * Stand-in for the maker's camera library (com.xh.photoplus): one kind of capture the camera screen
 * offers, by its library code.
 */
package com.xh.photoplus

class PPAction private constructor(val code: Int) {

    companion object {
        @JvmStatic
        fun getPPAction(code: Int): PPAction = PPAction(code)
    }
}
