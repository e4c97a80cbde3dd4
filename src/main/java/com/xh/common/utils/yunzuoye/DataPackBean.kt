package com.xh.common.utils.yunzuoye

/**
 * One handwriting record as Gson reads it from a handwriting data file. Every field has a default,
 * so a record may leave any of them out.
 */
data class DataPackBean(
    override val questionId: String? = null,
    override val hwArea: HwArea? = null,
    override val emptyIndex: Int = 0,
    override val stuDoing: String? = null,
    override val stuRevise: String? = null,
    override val tchCorrect: String? = null,
    override val tchRevise: String? = null,
    override val stuWorkId: String? = null
) : IDataPack
