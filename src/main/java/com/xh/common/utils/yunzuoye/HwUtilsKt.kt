@file:JvmName("HwUtilsKt")

package com.xh.common.utils.yunzuoye

/**
 * Matches the underscore getKey writes between the four key parts.
 */
private const val KEY_SEPARATOR="_"

/** Key that uniquely identifies a record in a handwriting file */
fun IDataPack.key(): String = HwUtils.getKey(stuWorkId, questionId, hwArea, emptyIndex)
