/*
 * Stand-in for the maker's camera library (com.xh.photoplus): what the camera screen should offer
 * and where its results go.
 */
package com.xh.photoplus

import com.xh.photoplus.bean.PPActionData

class PPConfig(
    val actions: MutableList<PPActionData> = mutableListOf(),
    val populationForbidden: Boolean = false,
    val autoRecognize: Boolean = false,
    val quality: Int = 100,
    val captureListener: PPListener? = null,
    val maxCount: Int = 1,
    val showAlbum: Boolean = true
)
