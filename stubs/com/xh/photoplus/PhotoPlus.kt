/*
 * Stand-in for the maker's camera library (com.xh.photoplus), a device with question cropping. No
 * camera runs here: openCamera "takes" a photo by copying an image file (StandInSettings.cameraImage,
 * by default stubs/com/xh/photoplus/sample_question.png) into the app's files, and hands that copy's
 * path to the listener's onRecognizeCutComplete, as the one cut question, on the main thread.
 */
package com.xh.photoplus

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.xh.xhcore.common.config.StandInSettings
import java.io.File
import java.io.IOException

object PhotoPlus {

    private const val TAG = "PhotoPlus"

    @JvmStatic
    fun openCamera(activity: Activity, config: PPConfig) {
        val photo = File(activity.filesDir, "photoplus/cut_${System.currentTimeMillis()}.png")
        try {
            File(StandInSettings.cameraImage()).copyTo(photo, overwrite = true)
        } catch (e: IOException) {
            Log.w(TAG, "no photo to hand back", e)
            Toast.makeText(activity, "此设备暂不支持拍照识题", Toast.LENGTH_SHORT).show()
            return
        }
        Handler(Looper.getMainLooper()).post {
            config.captureListener?.onRecognizeCutComplete(mutableListOf(photo.absolutePath), null)
        }
    }
}
