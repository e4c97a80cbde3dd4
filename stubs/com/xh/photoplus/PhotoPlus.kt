/*
 * Stand-in for the maker's camera library (com.xh.photoplus). The library's camera and question-cut
 * screens are not part of this build, so no photo can be taken here: openCamera says so to the user
 * and calls none of the result callbacks.
 */
package com.xh.photoplus

import android.app.Activity
import android.util.Log
import android.widget.Toast

object PhotoPlus {

    private const val TAG = "PhotoPlus"

    @JvmStatic
    fun openCamera(activity: Activity, config: PPConfig) {
        Log.w(TAG, "camera not available; requested actions=${config.actions.map { it.action.code }}")
        Toast.makeText(activity, "此设备暂不支持拍照识题", Toast.LENGTH_SHORT).show()
    }
}
