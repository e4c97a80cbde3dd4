/*
 * Stand-in for the maker's camera library (com.xh.photoplus): results of the camera screen, as local
 * file paths.
 */
package com.xh.photoplus

interface PPListener {
    /** The question images cut out of a photo. */
    fun onRecognizeCutComplete(cutList: MutableList<String>, extra: Any?)

    /** Pictures picked from the album. */
    fun onAlbumComplete(paths: List<String>?, extra: Any?)

    /** A plain photo. */
    fun onComplete(imgLocalPath: String?, extra: Any?)
}
