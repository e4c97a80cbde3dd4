/*
 * Holds one session's report as deserialised data, and its nullable sections may be absent.
 */
package com.xh.aitutor.topictraining.model

data class ReportResponse(
    val id: Int,
    val session_id: Int,
    val report_type: String,
    val top_info: TopInfoResponse?,
    val module_cards: List<ModuleCardResponse>?,
    val bottom_hint: BottomHintResponse?,
    val created_at: String,
)
