package com.xh.common.utils.yunzuoye

/**
 * One record of a handwriting data file.
 */
interface IDataPack {
    val questionId:String?
    val hwArea:HwArea?
    val emptyIndex:Int
    val stuDoing:String?
    val stuRevise:String?
    val tchCorrect:String?
    val tchRevise:String?
    val stuWorkId:String?
}
