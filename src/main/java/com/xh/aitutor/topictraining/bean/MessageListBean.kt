/*
 * Carries a topic's id and name; the three status fields and msg default to empty strings.
 */
package com.xh.aitutor.topictraining.bean

data class MessageListBean(
    val topic_id: String,
    val topic_name: String,
    val overview_status: String = "",
    val example_status: String = "",
    val variant_status: String = "",
    val msg: String = ""
)
