/*
 * Holds one attachment's url and type as plain strings, compared by value.
 */
package com.xh.aitutor.topictraining.bean

data class Attachment(
    val url: String,
    val type: String
)
